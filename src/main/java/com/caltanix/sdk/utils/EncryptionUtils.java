/*
 * Signing, Base64 and AES helpers. makeSignatureV3 canonicalizes a parameter map and signs it with
 * HMAC-SHA256 under the game key from ContextConstantUtils. encryptAES and decryptAES derive the
 * same 16-byte key from a password through md5_32, so data encrypted with a password decrypts with
 * that same password.
 */
package com.caltanix.sdk.utils;

import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    private static final String TAG = "EncryptionUtils";

    public static String makeSignature(String tag, String sdkVersion, String sdkInfo) {
        return DeviceUtils.makeSignature(tag, sdkVersion, sdkInfo);
    }

    public static String makeSignatureV3(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();
        // Sorting the keys in a TreeSet makes the signature independent of map iteration order, so
        // {b=2, a=1} becomes "a=1&b=2". A null value is appended as the text null.
        SortedSet<String> keys = new TreeSet<>(map.keySet());

        try {
            for (String key : keys) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                stringBuilder.append(key);
                stringBuilder.append("=");
                stringBuilder.append(map.get(key));
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "makeSignature:"+keys);
            String signature = DeviceUtils.encryptHmacSha256(
                    stringBuilder.toString(),
                    ContextConstantUtils.getGameKey());
            // The result has the form "FP <gameId>:<signature>". Any exception, including one from
            // the HMAC step, makes the method return null instead.
            return String.format(Locale.getDefault(),
                    "%s%s:%s",
                    "FP ",
                    ContextConstantUtils.getGameId(),
                    signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String base64Encode(byte[] inputBytes) {
        // NO_WRAP keeps the encoded output on one line with no inserted line breaks.
        return Base64.encodeToString(inputBytes, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String inputStr) {
        return Base64.decode(inputStr, Base64.NO_WRAP);
    }

    public static byte[] decryptAES(byte[] inputBytes, String passWord) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String aesKeyMd5 = md5_32(passWord);
        // md5_32 yields 32 hex characters. Characters 8 through 23 give a 16-byte UTF-8 key, which
        // means AES-128, and encryptAES derives its key the same way.
        SecretKeySpec aesSecertKey = new SecretKeySpec(aesKeyMd5.substring(8, 24).getBytes("UTF-8"), "AES");
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, aesSecertKey);
        return aesCipher.doFinal(inputBytes);
    }

    public static byte[] encryptAES(String msg, String passwd) throws Exception {
        String aesKeyMd5 = md5_32(passwd);
        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKeyMd5.substring(8, 24).getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec);
        // The plaintext is encoded as UTF-8, so decoding the decrypted bytes as UTF-8 recovers the
        // original string.
        return cipher.doFinal(msg.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5_32(String content) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.update(content.getBytes());
        byte[] mdArray = md5.digest();
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < mdArray.length; i++) {
            // Java bytes are signed, so negatives get 256 added: byte -1 becomes 255 and prints as
            // "ff". Values below 16 get a leading zero, so 5 prints as "05", which keeps every
            // byte at two characters.
            int temp = mdArray[i];
            if (temp < 0)
                temp += 256;
            if (temp < 16)
                sb.append("0");
            sb.append(Integer.toHexString(temp));
        }

        return sb.toString();
    }
}

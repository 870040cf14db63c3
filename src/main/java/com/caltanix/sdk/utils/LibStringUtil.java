/*
 * String helpers for stream reading, regex search and replace, joining, MD5 hex digests, trimming
 * and a few format checks. Search and replace methods share one static cache of compiled patterns
 * keyed by pattern text, so repeated patterns are compiled once; the format checks compile their
 * patterns on every call. The other methods keep no state and can be called in any order.
 */
package com.caltanix.sdk.utils;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibStringUtil {
    /**
     * Shared by findString, findStrings, replaceAll and replace. Keys are the pattern text, with
     * "true" appended for case-insensitive entries, or "false" for case-sensitive ones from
     * findStrings.
     */
    private static final ConcurrentHashMap<String, Pattern> PATTERNS = new ConcurrentHashMap<String, Pattern>();

    /**
     * Never returns null: a null stream or an IOException yields "". The stream is read to its end
     * but not closed here.
     */
    public static String readFromStream(InputStream inputStream, String encoding) {

        if (inputStream == null) {
            return "";
        }


        ByteArrayOutputStream textStream = new ByteArrayOutputStream();
        try {
            // Copies one byte per read() call until end of stream (-1).
            for (int i = inputStream.read(); i != -1; i = inputStream.read())
                textStream.write(i);

            // With no encoding, ByteArrayOutputStream.toString() decodes with the platform default
            // charset.
            if (encoding == null) {
                return textStream.toString();
            } else {
                return textStream.toString(encoding);
            }
        } catch (IOException e) {

        }
        return "";
    }

    public static String readFromStream(InputStream inputStream) {
        return readFromStream(inputStream, null);
    }

    /**
     * string is null or empty
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * find string with pattern
     */
    public static String findString(String pattern, String value, boolean ignoreCase) {
        if (LibStringUtil.isNullOrEmpty(value)) {
            return "";
        }
        // The case-sensitive key is the bare pattern, the same key replaceAll uses, so both share
        // one compiled pattern.
        String key = ignoreCase ? pattern + "true" : pattern;
        Pattern p;
        if (PATTERNS.containsKey(key)) {
            p = PATTERNS.get(key);
        } else {
            if (ignoreCase) {
                p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                PATTERNS.put(pattern + "true", p);
            } else {
                p = Pattern.compile(pattern);
                PATTERNS.put(pattern, p);
            }

        }

        Matcher m = p.matcher(value);
        // Returns at the first match: group 1 when the pattern has a capturing group, else the
        // whole match; "" when nothing matches.
        while (m.find()) {
            if (m.groupCount() > 0) {
                return m.group(1);
            } else {
                return m.group();
            }
        }

        return "";
    }

    /**
     * find string with pattern
     */
    public static String findString(String pattern, String value) {
        return findString(pattern, value, false);
    }

    /**
     * 查找所有符合条件的字符串
     */
    public static ArrayList<String> findStrings(String pattern, String value, boolean ignoreCase) {
        ArrayList<String> values = new ArrayList<String>();
        if (isNullOrEmpty(value)) {
            return values;
        }

        Pattern p;
        // Key is pattern plus "true" or "false", so a case-insensitive entry is shared with
        // findString, while a case-sensitive one is stored apart from findString's bare key.
        if (PATTERNS.containsKey(pattern + ignoreCase)) {
            p = PATTERNS.get(pattern + ignoreCase);
        } else {
            if (ignoreCase) {
                p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                PATTERNS.put(pattern + ignoreCase, p);
            } else {
                p = Pattern.compile(pattern);
                PATTERNS.put(pattern + ignoreCase, p);
            }
        }
        Matcher m = p.matcher(value);
        // Collects every match in order; group 1 with a capturing group, else the whole match;
        // empty list when none.
        while (m.find()) {
            if (m.groupCount() > 0) {
                values.add(m.group(1));
            } else {
                values.add(m.group());
            }
        }

        return values;
    }

    /**
     * 查找所有符合条件的字符串
     */
    public static ArrayList<String> findStrings(String pattern, String value) {
        return findStrings(pattern, value, false);
    }

    /**
     * 正则替换所有字符串
     *
     * @param text             原字符串
     * @param findRegexString  替换的正则表达式
     * @param replaceString 替换的字符串
     * @return 替换后的字符串
     */
    public static String replaceAll(String text, String findRegexString, String replaceString) {
        Pattern p;
        // The regex text is the cache key; replacement text keeps regex meaning, so "$1" refers to
        // group 1.
        if (PATTERNS.containsKey(findRegexString)) {
            p = PATTERNS.get(findRegexString);
        } else {
            p = Pattern.compile(findRegexString);
            PATTERNS.put(findRegexString, p);
        }
        Matcher m = p.matcher(text);
        return m.replaceAll(replaceString);
    }

    /**
     * 按字面替换所有字符串
     *
     * @param text             原字符串
     * @param findRegexString  要替换的字符串
     * @param replaceString 替换的字符串
     * @return 替换后的字符串
     */
    public static String replace(String text, CharSequence findRegexString, CharSequence replaceString) {
        // Quoted: the cached pattern is then the one replaceAll and findString compile from the key.
        String reg = Pattern.quote(findRegexString.toString());
        Pattern p;
        if (PATTERNS.containsKey(reg)) {
            p = PATTERNS.get(reg);
        } else {
            p = Pattern.compile(reg);
            PATTERNS.put(reg, p);
        }
        Matcher m = p.matcher(text);
        // quoteReplacement makes "$" and "\" in the replacement literal, so the whole call is a
        // plain text replace.
        return m.replaceAll(Matcher.quoteReplacement(replaceString.toString()));
    }

    /**
     * 拼接
     */
    public static <T> String concat(String seperator, T[] history) {
        // Appends a separator after every element, then cuts the last character: with "," and
        // ["a","b"], "a,b," becomes "a,b". An empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (T t : history) {
            sb.append(t).append(seperator);
        }

        if (sb.length() > 1) {
            return sb.substring(0, sb.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Returns lowercase hex of the MD5 digest, 32 characters, or "" for null or empty input or
     * when MD5 is unavailable.
     */
    public static String MD5(String source) {
        if (isNullOrEmpty(source)) {
            return "";
        }
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] chars = source.toCharArray();
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                // Each char is cast to a byte, keeping only its low 8 bits, so this matches an
                // ISO-8859-1 encoding of the text.
                bytes[i] = (byte) chars[i];
            }
            byte[] digest = md.digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0–255; values under 16 get a leading zero, e.g. byte 0x0a becomes
                // "0a", keeping two digits per byte.
                int n = b & 0xff;
                if (n < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(n));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String trim(String str) {

        int len = str.length();
        int st = 0;
        char[] val = str.toCharArray();

        while (st < len && ((val[st] <= ' ') || val[st] == '　'))
            st++;
        while (st < len && ((val[len - 1] <= ' ') || val[len - 1] == '　'))
            len--;
        return ((st > 0) || (len < str.length())) ? str.substring(st, len) : str;

    }

    public static boolean isEmail(String content) {
        // Local part starts and ends with a letter or digit, with single '-', '_', '|' or '.'
        // allowed between; domain labels may hold one hyphen, and the last label needs 2 or more
        // letters.
        String str = "^[a-z0-9A-Z]([-_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";

        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(content);
        return m.matches();
    }

    /**
     * 手机号验证
     */
    public static boolean isPhone(String content) {
        // Matches 11 digits only: "13" plus any digit, "15" plus any digit but 4, or "18" plus 0
        // or 5–9, then 8 more digits.
        String str = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";

        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(content);
        return m.matches();
    }

    // 中间部分标红
    public static CharSequence redString(String precontent, String content, String lastcontent) {
        // The middle text is wrapped in a red font tag and the whole string is rendered by
        // Html.fromHtml.
        StringBuffer sb = new StringBuffer();
        sb.append(precontent).append("<font size=5 color=#ff0000>").append(content).append("</font>")
                .append(lastcontent);
        return Html.fromHtml(sb.toString());
    }

    /**
     * True only for three dot-separated digit groups, e.g. "1.2.3" is true and "1.2" is false; an
     * empty string is false and null throws.
     */
    public static boolean isThreeVersion(String content) {
        Pattern pattern;
        Matcher matcher;
        boolean isMoreDigitVersion = false;

        if (content.length() > 0) {
            //三位版本号正则表达式^\d+\.\d+\.\d+$；其中\d表示0到9之间的任意一个数字，+加号元字符表示匹配一次或多次。
            pattern = Pattern.compile("^\\d+\\.\\d+\\.\\d+$");
            matcher = pattern.matcher(content);
            isMoreDigitVersion = matcher.matches();
        }
        return isMoreDigitVersion;
    }

    public static boolean isMoreDigitVersion(String content) {
        Pattern pattern;
        Matcher matcher;
        boolean isMoreDigitVersion = false;
        if (!TextUtils.isEmpty(content)) {
            // Splits on literal dots, so "1.20.3" gives three parts and the loop builds a regex
            // with three digit groups.
            String[] versionNumbers = content.split("\\.");
            StringBuilder sb = new StringBuilder();
            int length = versionNumbers.length;
            Log.d("LibStringUtil", "isMoreDigitVersion length:" + length);
            if (length == 0) {
                return isMoreDigitVersion;
            }
            // 按段数拼出形如 ^\d+\.\d+...\d+$ 的正则
            for (int i = 0; i < length; i++) {
                // For "1.2.3" the result is ^\d+\.\d+\.\d+$, which the logged test line matches; a
                // value with a non-digit part, e.g. "1.a.3", fails the match.
                if (i == 0) {
                    sb.append("^");
                    sb.append("\\d+");
                    sb.append("\\.");
                } else if (i == length - 1) {
                    sb.append("\\d+");
                    sb.append("$");

                } else {
                    sb.append("\\d+");
                    sb.append("\\.");
                }
            }
            String regex = sb.toString();
            Log.d("LibStringUtil", "isMoreDigitVersion:" + regex);
            Log.d("LibStringUtil", "isMoreDigitVersion test:^\\d+\\.\\d+\\.\\d+$");
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(content);
            isMoreDigitVersion = matcher.matches();
        }
        return isMoreDigitVersion;
    }

    /**
     * Maps null to "" and returns any other value unchanged.
     */
    public static String validate(String value) {
        return value == null ? "" : value;
    }
}

package com.caltanix.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p/>
 * ObjectSerializer is responsible for serializing and deserializing Java objects
 * <p/>
 * Methods:<br/>
 * - serialize/deserialize which serializes/deserializes an object into a string.
 * This uses the standard Java serialization technique.<br/>
 */

public class ObjectSerializer {

        /**
         * Serialize an object into a string.
         * The object should implement java.io.Serializable
         */

        public static String serialize(Serializable obj) throws Exception {
                // A null object becomes "", which deserialize maps back to null.
                if (obj == null) return "";
                try {
                        ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
                        ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
                        objStream.writeObject(obj);
                        objStream.close();
                        return encodeBytes(serialObj.toByteArray());
                } catch (Exception e) {
                        // Only the message is kept; the original exception type and stack are not
                        // chained.
                        throw new Exception(e.getMessage());
                }
        }

        /**
         * Deserialize a string and return a Java object
         */

        public static Object deserialize(String str) throws IOException {
                if (str == null || str.length() == 0)
                        return null;
                try {
                        ByteArrayInputStream serialObj = new ByteArrayInputStream(
                            decodeBytes(str));
                        ObjectInputStream objStream = new ObjectInputStream(serialObj);
                        return objStream.readObject();
                } catch (Exception e) {
                        // A corrupt string or a class that no longer loads throws, unlike empty input.
                        throw new IOException("Deserialization error: " + e.getMessage(), e);
                }
        }

        public static String encodeBytes(byte[] bytes) {
                StringBuffer strBuf = new StringBuffer();

                for (int i = 0; i < bytes.length; i++) {
                        // Each byte becomes two letters 'a'..'p', high nibble first. For example,
                        // 0x3C gives "dm".
                        strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
                        strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
                }
                return strBuf.toString();
        }

        public static byte[] decodeBytes(String str) {
                // Expects encodeBytes output: two letters per byte, so an even length.
                byte[] bytes = new byte[str.length() / 2];
                for (int i = 0; i < str.length(); i += 2) {
                        char c = str.charAt(i);
                        bytes[i / 2] = (byte) ((c - 'a') << 4);
                        c = str.charAt(i + 1);
                        // Adds the low nibble into the byte already holding the high nibble.
                        bytes[i / 2] += (c - 'a');
                }
                return bytes;
        }
}

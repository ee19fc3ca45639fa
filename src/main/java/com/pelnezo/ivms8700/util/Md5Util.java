/*
 * Provides string emptiness checks and an MD5 digest of a string's UTF-8 bytes, rendered as
 * uppercase hexadecimal.
 */
package com.pelnezo.ivms8700.util;

import java.security.MessageDigest;

public class Md5Util {
    public static boolean isNotEmpty(final String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isBlank(final String str) {
        // Whitespace-only strings count as blank here, while isNotEmpty accepts them.
        return str == null || str.trim().length() <= 0;
    }

    public static String md5(String txt) {
        final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            byte[] btInput = txt.getBytes("UTF-8");
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            char[] str = new char[j * 2];
            int k = 0;
            // Each digest byte becomes two hex characters, high nibble first, so the 16-byte
            // digest gives 32 characters; byte 0xA3 yields "A3", and the & 0xF drops sign bits
            // left by byte promotion.
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                str[(k++)] = hexDigits[(byte0 >>> 4 & 0xF)];
                str[(k++)] = hexDigits[(byte0 & 0xF)];
            }
            return new String(str);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return null;
    }
}

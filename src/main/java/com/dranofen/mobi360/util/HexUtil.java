package com.dranofen.mobi360.util;

import java.security.SecureRandom;

public class HexUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random string of the given number of lowercase hex digits.
     */
    public static String randomHex(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(HEX_DIGITS[random.nextInt(16)]);
        }
        return sb.toString();
    }
}

package com.dynatrace.agent.util;

public final class HexUtil {

    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
        'e', 'f' };

    /**
     * Converts the given data block into a string of hexadecimal digits.
     *
     * @param b
     *            the data
     * @return the hex string corresponding to the bytes or <code>"<null>"</code> if no data is passed.
     */
    public static String bytesToHexString(final byte[] b) {
        if (b == null) {
            return "<null>";
        }

        // Two characters per byte; an empty array yields an empty string.
        final char[] outChars = new char[b.length * 2];

        for (int i = 0; i < b.length; i++) {
            // Masking before the shift keeps a negative byte from indexing past the table; 0xab
            // gives high 10, low 11.
            final int high = (b[i] & 0xf0) >> 4;
            final int low = b[i] & 0x0f;

            outChars[i * 2] = hexDigits[high];
            outChars[(i * 2) + 1] = hexDigits[low];
        }

        return new String(outChars);
    }

    /**
     * Converts the given string of hexadecimal digits into a data block.
     *
     * @param hexString
     *            the hex string, must have an even number of characters and may not contain non-hex characters
     * @return the data block
     * @throws IllegalArgumentException
     *             in case of an odd number of characters.
     */
    public static byte[] hexStringToBytes(String hexString) {
        // A null string throws NullPointerException.
        int len = hexString.length();
        if ((len & 0x01) == 1) {
            throw new IllegalArgumentException("length must be even, but was " + len);
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Invalid characters make Character.digit return -1, which is not detected and yields
            // a wrong byte instead of an exception.
            data[i / 2] = (byte)((Character.digit(hexString.charAt(i), 16) << 4)
                + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Converts the given string of hexadecimal digits into a data block. Non or uneven hex symbols lead to
     * <code>null</code>.
     *
     * @param hexString
     *            the hex string, must have an even number of characters and may not contain non-hex characters
     * @return the data block or <code>null</code> in case of an odd number of characters.
     */
    public static byte[] hexStringToBytesOrNull(final String hexString) {
        final int len = hexString.length();

        if ((len & 0x01) == 1) {
            return null;
        }

        final int byteCount = len / 2;
        final byte[] outBytes = new byte[byteCount];
        for (int byteIndex = 0; byteIndex < byteCount; byteIndex++) {
            final char highDigit = hexString.charAt(byteIndex * 2);
            // Only lowercase digits match the table, so "AB" returns null here while
            // hexStringToBytes accepts it.
            final int high = hexDigitToInt(highDigit);

            final char lowDigit = hexString.charAt((byteIndex * 2) + 1);
            final int low = hexDigitToInt(lowDigit);

            if ((high < 0) || (low < 0)) {
                return null;
            }

            outBytes[byteIndex] = (byte)((high << 4) | low);
        }

        return outBytes;
    }

    /**
     * Converts a long value to a hex string with zero-padding: All longs are converted to a 16-digit hex value.
     */
    public static String formatHexFixedWidth(final long x) {
        // Uppercase digits, 18 characters in all; -1 gives 0xFFFFFFFFFFFFFFFF.
        return String.format("0x%016X", x);
    }

    /**
     * @return int value of the hex number or <code>-1</code> in case of failure
     */
    public static int tryParse(String str) {
        return tryParse(str, -1);
    }

    /**
     * @return int value of the hex number
     */
    public static int tryParse(String str, int fallback) {
        if (StringUtils.isNullOrEmpty(str)) {
            return fallback;
        }

        try {
            // Values above 0x7fffffff do not fit an int and return the fallback; a leading sign is
            // accepted.
            return Integer.parseInt(str, 16);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static int hexDigitToInt(char hexDigit) {
        // Linear scan of the lowercase table; any other character yields -1.
        for (int i = 0; i < 16; i++) {
            if (hexDigit == hexDigits[i]) {
                return i;
            }
        }

        return -1;
    }

    private HexUtil() {
    }
}

package com.dynatrace.agent.util;

/**
 *
 * Provides utility methods to manipulate a bitset that contains flags, which can be turned on or off.
 *
 */
public final class FlagUtil {
    private FlagUtil() {
    }

    /**
     *
     * Returns the bitset with all bits set to 0, which are specified by 'flags' <br>
     * e.g. removeFlags(0x02, 0x0f) returns 0x00!
     *
     * @param bitset
     *            the flags to be manipulated
     * @param flags
     *            the filter to be applied
     * @return the bitset with all bits that were set in 'flags' set to 0!
     */
    public static long removeFlags(long bitset, long flags) {
        // Example: removeFlags(0x0b, 0x03) gives 0x08; bits absent from bitset stay 0.
        return bitset & ~flags;
    }

    /**
     *
     * Returns the bitset limited to the flags specified in 'flags' <br>
     * e.g. filterFlags(0x02, 0x0f) returns 0x02!
     *
     * @param bitset
     *            the flags to be filtered
     * @param flags
     *            the filter to be applied
     * @return the bitset with only flags remaining that are specified in 'flags'
     */
    public static long filterFlags(long bitset, long flags) {
        // Example: filterFlags(0x0b, 0x06) gives 0x02.
        return bitset & flags;
    }

    /**
     * Returns true, if all bits specified in 'flags' are set in the bitset.<br>
     * e.g. isFlagActive(0x03, 0x3) = true, isFlagActive(0xFF, 0x3) = true, but isFlagActive(0x01, 0x3) = false!
     *
     * @param bitset
     *            the bitset to be checked
     * @param flags
     *            the flags that must be set in the bitset
     * @return true, if all bits specified in 'flags' are set in the bitset
     */
    public static boolean isFlagActive(long bitset, long flags) {
        // An empty flags value of 0 is always active, since bitset & 0 == 0.
        return ((bitset & flags) == flags);
    }
}

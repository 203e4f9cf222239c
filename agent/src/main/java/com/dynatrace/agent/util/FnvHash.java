package com.dynatrace.agent.util;

/**
 *
 * Implements the Fowler-Noll-Vo hash algorithm.
 *
 */
public final class FnvHash {
    private static final long FNV_PRIME_64 = 1099511628211L;
    private static final long OFFSET_BASIS_64 = -3750763034362895579L;

    public static long fnv64(byte[] data) {
        long hash = OFFSET_BASIS_64;
        for (byte b : data) {
            // xor first (the byte as an unsigned octet), then multiply
            hash ^= b & 0xff;
            // Multiplication wraps modulo 2^64 as Java long overflow.
            hash *= FNV_PRIME_64;
        }
        return hash;
    }
}

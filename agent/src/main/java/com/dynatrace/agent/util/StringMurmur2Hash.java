package com.dynatrace.agent.util;

import com.dynatrace.agent.constants.Constants;

/**
 * Murmur hash calculation modified to support reading chars instead of bytes.
 */
public final class StringMurmur2Hash {
	/** The mask to separate the low byte of a char. */
	private static final int LOW = 0x00ff; // 255
	/** The mask to separate the high byte of a char. */
	private static final int HIGH = 0xff00; // 65280
	
	private StringMurmur2Hash() {
		// nothing to do
	}
	
	/**
	 * Default implementation that will reads the first <code>maxStringLength</code> characters of the string, byte by byte, to produce the MurmurHash64.
	 * The CCSID used is 1201, which should be the correct one to read java strings (utf-16 big endian)
	 * @param data the string to hash
	 * @param maxStringLength maximum string length to consider for calculating
	 * @return the murmur hash for the string
	 */
	public static long hash64(final String data,
							  final int maxStringLength) {
		return hash64(data,
					  maxStringLength,
					  Constants.CCSID_UTF16BE);
	}
	
	/**
	 * Same as the version above, but takes a CCSID parameter.
	 * @param data the string to hash
	 * @param maxStringLength maximum string length to consider for calculating
	 * @param ccsid the ccsid to read the string as bytes.
	 * @return the murmur hash for the string
	 */
	public static long hash64(final String data, final int maxStringLength, final short ccsid) {
		return hash64(data, ccsid, -512093083, maxStringLength);
	}
	
	/** The multiplier for the hash algorithm. */
	private static final long M = 0xc6a4a7935bd1e995L;
	
	/**
	 * Calculates a Murmur Hash64 over a particular string.
	 * @param data the string to hash
	 * @param ccsid the charset to use to convert the bytes
	 * @param seed the integer used as a seed to init the hash calculation itself
	 * @param maxLength the maximum number of String 16Bit CHARACTERs to consider in hash calculation (not bytes). 
						For long Strings we might limit this to shorten the CPU time needed.
						0 or a negative value is used when the whole string shall be considered.
	 */
	private static long hash64(final String data,
							   final short ccsid,
							   final int seed,
							   final int maxLength)
	{
		final int r = 47;
		
		// A maxLength of 0 or less, or one past the end, means the whole string is hashed.
		final int length = (maxLength <= 0 || maxLength >= data.length() ) ? data.length() : maxLength;
		
		// The seed is widened without sign extension; the length term counts bytes, so 10 chars
		// gives 20.
		long h = (seed & 0xffffffffl) ^ (length * 2 * M);
		
		// convert ccsid byte-wide to ccsid long-wide
		long k = ccsid;
		k *= M;
		k ^= k >>> r;
		k *= M;
		h ^= k;
		h *= M;
		
		final int length4 = length >> 2;
		for (int i = 0; i < length4; i++) {
			// Each char has its two bytes swapped, giving the bytes as little-endian; four chars
			// fill one 64-bit block.
			k  = ((long) (data.charAt(i << 2) & HIGH) >> 8) + ((long) (data.charAt(i << 2) & LOW) << 8);
			k += ((long) (data.charAt((i << 2) + 1) & HIGH) << 8) + ((long) (data.charAt((i << 2) + 1) & LOW) << 24);
			k += ((long) (data.charAt((i << 2) + 2) & HIGH) << 24) + ((long) (data.charAt((i << 2) + 2) & LOW) << 40);
			k += ((long) (data.charAt((i << 2) + 3) & HIGH) << 40) + ((long) (data.charAt((i << 2) + 3) & LOW) << 56);
			
			k *= M;
			k ^= k >>> r;
			k *= M;
			
			h ^= k;
			h *= M;
		}
		
		// Missing breaks are intended: case 3 falls through 2 and 1, so the tail of 1 to 3 chars
		// is mixed in before the final multiply.
		switch (length % 4) {
		case 3:
			h ^= ((long) (data.charAt((length & ~3) + 2) & HIGH) << 32);
			h ^= ((long) (data.charAt((length & ~3) + 2) & LOW) << 32);
		case 2:
			h ^= ((long) (data.charAt((length & ~3) + 1) & HIGH) << 16);
			h ^= ((long) (data.charAt((length & ~3) + 1) & LOW) << 16);
		case 1:
			// A tail of 5 chars has index 4 here, since 5 & ~3 is 4.
			h ^= data.charAt(length & ~3) & HIGH;
			h ^= data.charAt(length & ~3) & LOW;
			h *= M;
		}
		
		// The final avalanche is shift-xor, multiply, shift-xor, each using r = 47.
		h ^= h >>> r;
		h *= M;
		h ^= h >>> r;
		
		return h;
	}
}

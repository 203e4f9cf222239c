package com.dynatrace.agent.util;

import com.dynatrace.agent.DebugFlags;

import com.dynatrace.agent.constants.Constants;
import java.lang.ref.WeakReference;

/**
 * Caches the calculation of Murmur hashes for strings using a small preallocated array where
 * slots are allocated using the identity hash code of the {@link String}.
 */
public final class StringMurmur2HashCache {
	
	/** The size of the string hash cache, must be a power of 2. */
	private static final int STRING_HASH_CACHE_SIZE = 64; // must be a power of 2, we used mask
	/** The minimum string length to cache the hash. */
	private static final int STRING_HASH_CACHE_MIN_LENGTH = 128;
	
	/** String murmur hashcache */
	private final StringWithHash[] cache = new StringWithHash[STRING_HASH_CACHE_SIZE];
	
	
	/**
	 * Obtains the Murmur hash for a particular string. The values are cached to avoid any additional calculation cost for the same string.
	 * @param str the string to hash
	 * @param maxStringLength maximum length of string, to tell the base hash function not to consider more characters in hash in order to save cpu; it is used only when hash is computed
	 * @return the hash for the given string
	 */
	public long hashString(final String str, final int maxStringLength) {
		
		if (str == null)
			return Constants.STRINGHASH_INVALID;
			
		// cache only strings of at least STRING_HASH_CACHE_MIN_LENGTH since
		// we assume, very short strings cheaper to hash and read directly
		if ((str.length() < STRING_HASH_CACHE_MIN_LENGTH) || DebugFlags.debugDisableStringHashCacheJava) {
			// Short strings are hashed straight away because a cache lookup would cost about as
			// much.
			return StringMurmur2Hash.hash64(str, maxStringLength, Constants.CCSID_UTF16BE); // no cache
		}
		
		// try solving cache slot, based on identity hash code
		final int id = System.identityHashCode(str);
		// The result is in 0..63 because the mask works only while the size is a power of 2.
		final int slot = ((id << 1) - (id << 8)) & (STRING_HASH_CACHE_SIZE - 1);
		
		// does the cache slot contain valid data?
		final StringWithHash s = cache[slot];
		// The identity check makes an equal but different String a miss, and the weak reference
		// reads as null once its string is collected.
		if (s != null && str == s.get())
			return s.hash;
			
		// not in the cache, compute the hash
		final long hash = StringMurmur2Hash.hash64(str, maxStringLength, Constants.CCSID_UTF16BE); 
		
		// set hash in cache
		cache[slot] = new StringWithHash(str, hash);
		
		return hash;
	}
	
	/**
	 * A string with a precalculated Murmur2Hash64.
	 */
	private static class StringWithHash extends WeakReference<String> {
		
		private final long hash;
		
		public StringWithHash(final String referent, final long hash) {
			super(referent);
			this.hash = hash;
		}
	}
}

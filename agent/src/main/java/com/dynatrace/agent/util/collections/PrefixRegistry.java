package com.dynatrace.agent.util.collections;

import com.dynatrace.agent.util.ArgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the element whose prefix starts a path, using a 1024-cell table indexed by the two
 * characters right after the prefix shared by all entries.
 */
public class PrefixRegistry<T> {
	private static final int B = 2;
	private final Entry<T>[] entries;
	private final short[] prefix;
	private final String commonPrefix;
	private final int commonPrefixLength;

	private static class BuilderEntry<T> {
		private final String prefix;
		private final T element;

		BuilderEntry(String prefix, T element) {
			this.prefix = ArgUtils.requireNonNull(prefix, "prefix");
			this.element = ArgUtils.requireNonNull(element, "element");
		}

	}

	private static class Entry<T> implements Comparable<Entry<T>> {
		private final String prefix;
		private final T element;
		private final int prefixHash;

		Entry(String prefix, T element, int prefixHash) {
			this.prefix = ArgUtils.requireNonNull(prefix, "prefix");
			this.element = ArgUtils.requireNonNull(element, "element");
			this.prefixHash = prefixHash;
		}

		public int compareTo(Entry<T> o) {
			int cmp;

			// Sorting by hash groups entries with equal hash next to each other; within a group
			// longer prefixes come first, so the longest match is tried first.
			if ((cmp = prefixHash - o.prefixHash) != 0) {
				return cmp;
			}

			if ((cmp = o.prefix.length() - prefix.length()) != 0) {
				return cmp;
			}

			// we do not need any further comparison
			return 0;
		}

	}

	public static class Builder<T> {

		private final List<BuilderEntry<T>> builderEntries = new ArrayList<BuilderEntry<T>>();

		public void add(String prefix, T element) {
			// Indexes are stored as short, so the entry count must stay below Short.MAX_VALUE.
			if (builderEntries.size() >= Short.MAX_VALUE) {
				throw new IllegalArgumentException("Short prefix table only holds 32K elements");
			}
			builderEntries.add(new BuilderEntry<T>(prefix, element));
		}

		public PrefixRegistry<T> build() {
			// With fewer than two entries no common prefix can be computed from pairs.
			if (builderEntries.size() < 2) {
				throw new IllegalArgumentException("Need at least 2 entries");
			}

			int commonPrefixLength = calcCommonPrefixLength(builderEntries);

			String commonPrefix = builderEntries.get(0).prefix.substring(0, commonPrefixLength);

			Entry<T>[] entries = buildEntries(builderEntries, commonPrefixLength);

			Arrays.sort(entries);

			short[] prefix = calcPrefixTable(entries);

			return new PrefixRegistry<T>(entries, prefix, commonPrefix, commonPrefixLength);
		}

	}

	/**
	 * may not be accessible from the outside
	 */
	PrefixRegistry(Entry<T>[] entries, short[] prefix, String commonPrefix, int commonPrefixLength) {
		this.entries = entries;
		this.prefix = prefix;
		this.commonPrefix = commonPrefix;
		this.commonPrefixLength = commonPrefixLength;
	}

	public String getCommonPrefix() {
		return commonPrefix;
	}

	public T find(String path) {
		// At least B characters beyond the common prefix are needed to compute the hash.
		if (path.length() < commonPrefixLength + B) {
			return null;
		}

		if (!path.startsWith(commonPrefix)) {
			return null;
		}

		int hash = calcPrefixHash(path, commonPrefixLength);

		// The cell holds the index of the first sorted entry with this hash, or -1.
		int i = prefix[hash];
		if (i == -1) {
			// absolutely no entry here
			return null;
		}

		// presort entries allow us to directly loop over consecutive entries
		// with a good chance of beginning our search with the longest
		// matching prefix
		Entry<T> entry = entries[i];
		int len = entries.length;

		// we found an entry, so let's check if it really is our
		do {
			if (path.startsWith(entry.prefix, commonPrefixLength)) {
				return entry.element;
			}

			// Entries with one hash are contiguous, so the scan stops at the end of the array or
			// at the first entry with another hash.
			if (++i == len) {
				// whoops - end of list, no entries
				return null;
			}

			entry = entries[i];
		} while (entry.prefixHash == hash);

		return null;
	}

	/***
	 * Returns the length of the common prefix of all entries, shortened so that
	 * at least two characters of the shortest prefix remain for the prefix
	 * hash.
	 *
	 * @param entries
	 * @return the length of the common prefix
	 */
	private static <T> int calcCommonPrefixLength(List<BuilderEntry<T>> entries) {
		int commonPrefixLength = Integer.MAX_VALUE;
		int minLength = Integer.MAX_VALUE;

		String prevPrefix = null;

		for (BuilderEntry<T> e : entries) {
			minLength = Math.min(minLength, e.prefix.length());

			if (prevPrefix != null) {
				commonPrefixLength = getCommonPrefixLength(prevPrefix, e.prefix, commonPrefixLength);
			}

			prevPrefix = e.prefix;
		}

		// At least B characters must remain after the common prefix in every entry for the hash;
		// e.g. prefixes "abc" and "abd" share 2, minLength is 3, so 1 is returned. A result below
		// 0 would fail in substring.
		if ((minLength - commonPrefixLength) < B) {
			// when the prefix is too long, we shorten it by the necessary amount. Even if
			// the prefix is shortened to length 0, things still work. (slowly).
			return minLength - B;
		}

		// otherwise, return the common prefix from above
		return commonPrefixLength;
	}

	private static <T> Entry<T>[] buildEntries(List<BuilderEntry<T>> entries, int commonPrefixLength) {
		@SuppressWarnings("unchecked")
		Entry<T>[] result = new Entry[entries.size()];
		for (int i = 0; i < result.length; i++) {
			BuilderEntry<T> e = entries.get(i);
			// Stored prefixes omit the common part; find compares them starting at
			// commonPrefixLength.
			result[i] = new Entry<T>(e.prefix.substring(commonPrefixLength), e.element, calcPrefixHash(e.prefix, commonPrefixLength));
		}
		return result;
	}

	/**
	 * Calculates a prefix table for all possible 5+5 Bit = 1024 combinations.
	 * As the Entries are sorted by prefixHash, cell x (x = 0-1023) holds the
	 * lowest index of the entries with prefixHash x, or -1 if there is none.
	 */
	private static <T> short[] calcPrefixTable(Entry<T>[] entries) {
		short[] prefix = new short[0x400];

		Arrays.fill(prefix, (short) -1);

		// Walking backwards leaves each cell holding the lowest index for its hash.
		for (int i = entries.length - 1; i >= 0; i--) {
			Entry<?> e = entries[i];

			// loop over all entries in reverse order. In case of several entries for
			// the same hash value, prefix[x] is overwritten by the entry with the
			// lowest index (= longest prefix)
			prefix[e.prefixHash] = (short) i;
		}

		return prefix;
	}

	private static int calcPrefixHash(CharSequence s, int index) {
		// Uses the low 5 bits of each of two chars, giving 0..1023; e.g. "ab" gives (1<<5)|2 = 34.
		// Different chars can share a hash, so find still checks startsWith.
		return ((s.charAt(index) & 0x1f) << 5) | ((s.charAt(index + 1) & 0x1f));
	}

	private static int getCommonPrefixLength(CharSequence left, CharSequence right, int max) {
		int i = 0;
		// The limit max keeps the result no larger than the common length found so far.
		int len = Math.min(max, Math.min(left.length(), right.length()));

		while (i < len) {
			if (left.charAt(i) != right.charAt(i)) {
				break;
			}
			i++;
		}
		return i;
	}
}

package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.util.StringUtils;

/**
 * Class for inline searching of string patterns. Search can be performed symbol by symbol, with progress information after each symbol is fed. Using this info,
 * exact position of each match can be determined. It allows searching patterns in streams without loading the whole stream into memory.
 * 
 * Current implementation is Knuth-Morris-Pratt (KMP) algorithm.
 */
public final class StringSearch
{
	
	/**
	 * The pattern is stored already compacted when newlines is set, so its length counts collapsed
	 * whitespace as one char.
	 */
	private final String pattern;
	private final boolean newlines;
	/**
	 * KMP fallback table, one longer than the pattern; entry 0 is -1.
	 */
	private final int partial[];
	private int matched = 0;
	/**
	 * For each matched pattern position, the count of extra whitespace chars swallowed after it,
	 * used to compute the raw match length.
	 */
	private int skippedChars[] = new int[64];
	private int matchLength = 0;
	private boolean lastWasSpace = false;
	private int lastResult = 0;
	
	/**
	 * Prepares string for searching.
	 * @param pattern search pattern
	 * @param newlines true if consecutive whitespaces in source
	 * 	stream should be treated as one space
	 */
	public StringSearch(String pattern, boolean newlines)
	{	
		pattern = StringUtils.nullToEmpty(pattern);
		if (newlines) {
			pattern = compactSpaces(pattern);
		}
		
		this.pattern = pattern;
		this.newlines = newlines;
	
		partial = buildPartial(pattern);
	}
	
	
	/** A symbol was read, but pattern has not been completely matched yet. */
	public static final int FeedResult_NoMatch = 0;

	/** First symbol of pattern was matched, but more are needed to finish the search. */
	public static final int FeedResult_FirstSymbol = 1;

	/** A symbol was read, but pattern was not constinuing, pattern match was discarded. */
	public static final int FeedResult_Discard = 2;

	/** Pattern was continued matching, but pattern has not been completely matched yet. */
	public static final int FeedResult_StillMatching = 3;

	/** Pattern has been completely matched. 
	 * 	To get the length of the whole match with newlines, use {@link #getMatchLength()}.
	 * */
	public static final int FeedResult_FullMatch = 4;
	
	
	/**
	 * Send next symbol to the search object.
	 * @param ch next symbol.
	 * @return true if the pattern has just been matched.
	 */
	public boolean feedSymbol(char ch)
	{
		int result = feedSymbolEx(ch);
		
		switch (result) {
		case FeedResult_FullMatch:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Send next symbol to the search object.
	 * @param ch next symbol.
	 * @return one of FeedResult_ values
	 */
	public int feedSymbolEx(char ch)
	{
		if (pattern.length() == 0) {
			// an empty pattern never matches
			return FeedResult_NoMatch;
		}
		
		if (newlines) {
			// check the char, fast return if space and last was also space
			if (!isWhitespace(ch)) {
				lastWasSpace = false;
			} else if (lastWasSpace) {
				// if last was space, don't change anything except skippedChars
				if (matched != 0) {
					skippedChars[matched - 1]++;
				}
				return lastResult;
			} else {
				lastWasSpace = true;
				// Any single whitespace char is normalised to ' ' to line up with the compacted
				// pattern.
				ch = ' ';
			}
		}
		
		boolean matchedBefore = matched > 0;
		
		// On mismatch, fall back through the table; matched reaching -1 means restart, and the
		// increment below brings it back to 0.
		while (matched >= 0 && ch != pattern.charAt(matched)) {
			int oldMatched = matched;
			matched = partial[matched];
			
			// The kept prefix is the suffix of the old match, so its skip counts are shifted down
			// to stay aligned with pattern positions.
			if (newlines && matched >= 0) {
				// move skippedChars for next iteration
				System.arraycopy(skippedChars, oldMatched - matched, skippedChars, 0, matched);
			}
		}
		
		if (newlines) {
			growSkippedChars(matched + 1);
		}
		
		matched++;
		
		if (newlines && matched != 0) skippedChars[matched - 1] = 0;
		
		// matchLength is the pattern length plus skipped whitespace, e.g. pattern "a b" against "a
		// b" gives 3 + 2 = 5.
		if (matched == pattern.length()) {
			matchLength = pattern.length();
			
			if (newlines) {
				for (int i = 0; i < matched; i++) {
					matchLength += skippedChars[i];
				}
			}
			
			int oldMatched = matched;
			// After a full match the search continues from the table entry, so overlapping matches
			// are still found.
			matched = partial[matched];
			
			if (newlines && matched >= 0) {
				// move skippedChars for next iteration
				System.arraycopy(skippedChars, oldMatched - matched, skippedChars, 0, matched);
			}
			
			lastResult = FeedResult_FullMatch;
		
			return FeedResult_FullMatch;
		}
		
		switch (matched) {
		case 0:
			if (matchedBefore) {
				lastResult = FeedResult_Discard;
				return FeedResult_Discard;
			}
			lastResult = FeedResult_NoMatch;
			return FeedResult_NoMatch;
		case 1:
			lastResult = FeedResult_FirstSymbol;
			return FeedResult_FirstSymbol;
		default:
			lastResult = FeedResult_StillMatching;
			return FeedResult_StillMatching;
		}
	}


	/** resize skippedChars array */
	private void growSkippedChars(int newSize)
	{
		if (skippedChars.length >= newSize) {
			return;
		}
		
		// Doubles the needed size to amortise growth; only the first matched entries hold live
		// data.
		int newArray[] = new int[newSize * 2];
		System.arraycopy(skippedChars, 0, newArray, 0, matched);
		
		skippedChars = newArray;
	}


	/** Get length of the last full match, including skipped whitespace. */
	public int getMatchLength()
	{
		return matchLength;
	}
	
	
	/**
	 * Helper routine for KMP algorithm. For every symbol of the pattern calculates how far can we
	 * jump, if this symbol is not a match.
	 * @param pattern search pattern
	 * @return partial match table of length {@code pattern.length() + 1}
	 */
	static int[] buildPartial(String pattern) {
		
		int[] partial = new int[pattern.length() + 1];
		partial[0] = -1;
		
		int j = -1;
		
		for (int i = 0; i < pattern.length();) {
			// j is the length of the longest proper prefix that is also a suffix; e.g. "abab"
			// gives -1,0,0,1,2.
			while (j >= 0 && pattern.charAt(i) != pattern.charAt(j)) {
				j = partial[j];
			}
			
			i++;
			j++;
			
			partial[i] = j;
		}

		return partial;
	}
	
	private static boolean isWhitespace(char ch)
	{
		switch (ch) {
		case ' ':
		case '\t':
		case '\n':
		case '\r':
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Remove repeating occurrences of whitespace characters
	 * and return the new string.
	 */
	static String compactSpaces(String str)
	{
		StringBuilder res = new StringBuilder();
		
		boolean lastWasSpace = false;
		
		for (int i = 0; i < str.length(); i++) {
			if (!isWhitespace(str.charAt(i))) {
				res.append(str.charAt(i));
				lastWasSpace = false;
			} else if (!lastWasSpace) {
				res.append(' ');
				lastWasSpace = true;
			}
		}
		
		return res.toString();
	}

	/**
	 * Resets the state of searching so that it may start processing input from the beginning.
	 */
	public void reset() {
		// skippedChars is not cleared, but entries are zeroed as positions are matched again.
		this.matched = 0;
		this.matchLength = 0;
		this.lastWasSpace = false;
		this.lastResult = 0;
	}
}

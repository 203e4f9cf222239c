package com.dynatrace.agent.util;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class for frequently used String operations.
 */
@GraalNativeInitializeAtBuildTime
public final class StringUtils {

	public static final String EMPTY = "";
	private static final String[] EMPTY_ARRAY = new String[0];
	
	private StringUtils() {}
	
	/**
	 * Trims a {@link String}, but never raises an NPE.
	 * @param s The {@link String} to trim, may be null.
	 * @return The trimmed {@link String}, or null, if {@code s} is null.
	 */
	public static String trimSafe(String s) {
		return s == null ? null : s.trim();
	}
	
	/**
	 * Converts an empty string to "null".
	 */
	public static String emptyToNull(String s) {
		return s == null ? null : s.length() == 0 ? null : s;
	}
	
	/**
	 * Converts a {@code null} {@link String} to the empty string.
	 */
	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Returns true if {@code s} is either {@code null} or the empty {@link String}.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
	
	/**
	 * Returns true if both strings are either null or equal.
	 */
	public static boolean isEqual(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * Returns true if both strings are either null or equal independent of the case.
	 */
	public static boolean isEqualIgnoreCase(final String str1, final String str2) {
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}
	
	/**
	 * Returns all substring of {@code this} string up to the first occurrence of {@code delimiter}.
	 * If {@code this} doesn't contain {@code delimiter} this string is returned.
	 * If {@code this} is null, {@code null} is returned.
	 */
	public static String prefix(String s, char delimiter) {
		if (s == null) {
			return null;
		}
		final int i = s.indexOf(delimiter);
		return i == -1 ? s : s.substring(0, i);
	}

	/**
	 * Returns all substring of {@code this} string after the given {@code delimiter}.
	 * If {@code this} doesn't contain {@code delimiter} {@code null} is returned.
	 * If {@code this} is null, {@code null} is returned.
	 */
	public static String suffix(String s, char delimiter) {
		if (s == null) {
			return null;
		}
		final int i = s.indexOf(delimiter);
		return i == -1 ? null : s.substring(i + 1);
	}

	/**
	 * Returns all substring of {@code this} string up to the first occurrence of {@code prefix}.
	 * If {@code this} doesn't contain {@code prefix} this string is returned.
	 * If {@code prefix} is null, {@code this} is returned.
	 * If {@code this} is null, {@code null} is returned.
	 */
	public static String prefix(String s, String delimiter) {
		if (s == null) {
			return null;
		}
		if (delimiter == null) {
			return s;
		}
		final int i = s.indexOf(delimiter);
		return i == -1 ? s : s.substring(0, i);
	}

	/**
	 * Returns all substring of {@code this} string up to the last occurrence of {@code prefix}.
	 * If {@code this} doesn't contain {@code prefix} this string is returned.
	 * If {@code prefix} is null, {@code this} is returned.
	 * If {@code this} is null, {@code null} is returned.
	 */
	public static String lastPrefix(String s, String delimiter) {
		if (s == null) {
			return null;
		}
		if (delimiter == null) {
			return s;
		}
		final int i = s.lastIndexOf(delimiter);
		return i == -1 ? s : s.substring(0, i);
	}
	
	/**
	 * Returns all substring of {@code this} string after the first occurrence of {@code delimiter}.
	 * If {@code this} doesn't contain {@code delimiter} {@code null} is returned.
	 * If {@code delimiter} is null, {@code null} is returned.
	 * If {@code this} is null, {@code null} is returned.
	 */
	public static String suffix(String s, String delimiter) {
		if (s == null) {
			return null;
		}
		if (delimiter == null) {
			return null;
		}
		final int i = s.indexOf(delimiter);
		return i == -1 ? null : s.substring(i + delimiter.length());
	}

	/**
	 * Returns all substring of {@code this} string after the last occurrence of {@code delimiter}.
	 * If {@code this} doesn't contain {@code delimiter} {@code null} is returned.
	 * If {@code delimiter} is null, {@code null} is returned.
	 * If {@code this} is null, {@code null} is returned.
	 */
	public static String lastSuffix(final String s, String delimiter) {
		if (s == null) {
			return null;
		}
		if (delimiter == null) {
			return null;
		}
		final int i = s.lastIndexOf(delimiter);
		return i == -1 ? null : s.substring(i + delimiter.length());
	}
	
	/**
	 * Splits the {@link String} into segments separated by {@code delimiter}.
	 * If {@code s} is null, an empty array is returned.
	 */
	public static String[] split(String s, char delimiter) {
		return s == null 
				? EMPTY_ARRAY
				: doSplit(s, delimiter);
	}
	
	/**
	 * Actually do the split.
	 */
	private static String[] doSplit(String s, char delimiter) {
		// Counts delimiters first so the result array is sized exactly and no list or regex is
		// needed.
		final int length = s.length();
		
		int delimiterCount = 0;
		for (int i = 0; i < length; i++) {
			final char ch = s.charAt(i);
			if (ch == delimiter) {
				delimiterCount++;
			}
		}
		
		// One slot per delimiter plus one, so "a,,b" gives ["a", "", "b"] and ",": gives ["", ""];
		// empty pieces are kept, unlike String.split.
		final String[] result = new String[delimiterCount + 1];
		int startIndex = 0;
		for (int delimiterOccurrence = 0; delimiterOccurrence < delimiterCount; delimiterOccurrence++) {
			final int indexOfDelimiter = s.indexOf(delimiter, startIndex);
			final String piece = s.substring(startIndex, indexOfDelimiter);
			result[delimiterOccurrence] = piece;
			startIndex = indexOfDelimiter + 1;
		}
		// The tail after the last delimiter, or the whole string when there was none.
		result[delimiterCount] = s.substring(startIndex);
		
		return result;
	}
	
	/**
	 * Joins the elements of the given list with the separator character provided. The elements
	 * of the list get stringified with their #toString() method.
	 * <code>null</code> elements of the list are handled as empty strings.
	 * <code>null</code> is returned for a <code>null</code> list.
	 */
	public static String joinList(List<?> list, char separator) {
		// helper to handle lists with only a single element
		if (list != null && list.size() == 1) {
			// A single element returns its string form directly; a null single element gives ""
			// rather than going through join.
			Object object = list.get(0);
			if (object != null) {
				return object.toString();
			} else {
				return "";
			}
		}

		// A null list reaches join and yields null; an empty list yields "".
		return join(list, separator);
	}

	/**
	 * Joins the {@link Iterable}'s elements with the given separator character.
	 * <code>null</code> elements of the {@link Iterable} are handled like empty strings.
	 * If the {@link Iterable} is <code>null</code> then <code>null</code> is returned.
	 * 
	 * @param iterable the {@link Iterable} to join
	 * @param separator the character to insert between each element
	 * 
	 */
	public static String join(Iterable<?> iterable, char separator) {
		return join(iterable, Character.toString(separator));
	}
	
	/**
	 * Joins the {@link Iterable}'s elements with the given separator string.
	 * <code>null</code> elements of the {@link Iterable} are handled like empty strings.
	 * If the {@link Iterable} is <code>null</code> then <code>null</code> is returned.
	 * 
	 * @param iterable the {@link Iterable} to join
	 * @param separator the string to insert between each element
	 * 
	 */
	public static String join(Iterable<?> iterable, String separator) {
		if (iterable == null) {
			return null;
		}
		
		StringBuilder buf = new StringBuilder();
		for (Iterator<?> iterator = iterable.iterator(); iterator.hasNext();) {
			Object next = iterator.next();
			// Null elements and elements whose toString() is empty are skipped entirely, so no
			// doubled separator appears; a list of only such elements yields "".
			if (next != null && !isNullOrEmpty(next.toString())) {
				buf.append(next).append(separator);
			}
		}
		// Trims one separator from the end; every appended element was followed by one, so the
		// buffer always ends with it here.
		if (buf.length() > 0) {
			// drop the trailing separator
			buf.setLength(buf.length() - String.valueOf(separator).length());
		}
		return buf.toString();
	}

	public static String join(Object[] objects, String separator) {
		// Null or empty array gives null, unlike the Iterable join, which gives "" for an empty
		// input.
		if (objects == null || objects.length == 0) {
			return null;
		}
		if (objects.length == 1) {
			// A single null element gives null, while nulls among several elements are simply left
			// out.
			return objects[0] == null ? null : objects[0].toString();
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				buf.append(objects[i].toString());
				// The separator follows each non-null element except the last index, so a trailing
				// null leaves a dangling separator: {"a", null} with "," gives "a,".
				if (i + 1 < objects.length && separator != null) {
					buf.append(separator);
				}
			}
		}
		return buf.toString();
	}
	
	public static String join(long[] longs, String separator) {
		if (longs == null) return null;
		Object[] objects = new Object[longs.length];
		for (int i = 0; i < longs.length; i++) {
			objects[i] = Long.valueOf(longs[i]);
		}
		
		return join(objects, separator);
	}

	
	/**
	 * Concatenates {@code head} and {@code tail} using glue.
	 * If the {@code head} or {@code tail} is empty or null, 
	 * it will be substituted by the string version of the {@code glue}.
	 * If either {@code head} or {@code tail} starts or ends with the {@code glue},
	 * they will not be cumulative in the result.
	 * 
	 * @param head
	 * @param tail
	 * @param glue
	 * @return {@code head} and {@code tail} concatenated with {@code glue}
	 */
	public static String concat(String head, String tail, char glue) {
		// Null or empty parts become the glue itself, which guarantees charAt(0) and the last
		// character exist below.
		head = (head == null || head.length() == 0) ? String.valueOf(glue) : head;
		tail = (tail == null || tail.length() == 0) ? String.valueOf(glue) : tail;
		
		// don't consider appending the glue if either starts or ends with.
		
		final boolean tailStartsWith = tail.charAt(0) == glue;
		final boolean headEndsWith = head.charAt(head.length() - 1) == glue;
		
		// Exactly one side carries the glue at the seam, so plain concatenation gives a single
		// glue.
		if ((tailStartsWith && !headEndsWith) || (!tailStartsWith && headEndsWith)) {
			return head + tail;
		} else if (!tailStartsWith && !headEndsWith) {
			// Neither side carries the glue, so one is inserted: ("a", "b", '/') gives "a/b".
			return head + glue + tail;
		} else {
			// Both sides carry it; one copy is dropped: ("a/", "/b", '/') gives "a/b". Two null
			// inputs give the glue once.
			return head + tail.substring(1);
		}	
	}

	/**
	 * Removes the leading and trailing {@code toStrip} characters.
	 */
	public static String strip(String s, char toStrip) {
		if (s == null) {
			return null;
		}

		final int length = s.length();
		int i; // index of the first non-{@code toStrip} character
		for (i = 0; i < length && s.charAt(i) == toStrip; i++)
			;
		int j; // index of the last non-{@code toStrip} character plus one
		// Stops at i, so a string made only of toStrip yields "" instead of crossing indices.
		for (j = length; j > i && s.charAt(j - 1) == toStrip; j--)
			;
		return s.substring(i, j);
	}
	
	/**
	 * Returns the text between the first occurrence of startNeedle, and the first
	 * occurrence of endNeedle in haystack.
	 * 
	 * @param haystack content to search for
	 * @param startNeedle find begin of the result
	 * @param endNeedle to find end of the result
	 * @return input string's content between the startNeedle and endNeedle 
	 */
	public static String between(final String haystack, String startNeedle, String endNeedle) {
		if(isNullOrEmpty(haystack)) return haystack;
		
		int startIdx = indexOf(haystack, startNeedle);
		int endIdx = indexOf(haystack, endNeedle);
		
		// When both needles are given but appear in reverse order, the needles and positions are
		// swapped so the text between them is still returned.
		if(endIdx != -1 && startIdx > endIdx && !StringUtils.isNullOrEmpty(startNeedle) && !StringUtils.isNullOrEmpty(endNeedle)) {
			int tmpIdx = 0;
			String tmpStr = null;
			
			tmpIdx = startIdx;
			startIdx = endIdx;
			endIdx = tmpIdx;
			
			tmpStr = startNeedle;
			startNeedle = endNeedle;
			endNeedle = tmpStr;
		}
		
		// Neither needle found: the whole haystack is returned.
		if(startIdx == -1 && endIdx == -1) {
			return haystack;
		} else if(startNeedle == null || startIdx == -1) {
			// Only the end needle was found: everything before it.
			return haystack.substring(0, endIdx);
		} else if(endNeedle == null || endIdx == -1) {
			// Only the start needle was found: everything after it.
			return haystack.substring(startIdx + startNeedle.length());
		}
		
		return haystack.substring(startIdx + startNeedle.length(), endIdx);
	}
	
	private static int indexOf(final String haystack, final String needle) {
		return haystack != null && needle != null ?
				haystack.indexOf(needle) : -1;
	}
	
	/**
	 * This method searches for all occurrences of the characters passed in the 'characters' string
	 * and returns the least index a hit was found from the specified fromIndex forward.
	 * 
	 * @param haystack
	 * @param fromIndex
	 * @param characters
	 * @return the least index of any of the characters, or -1 if none was found
	 */
	public static int indexOfAny(final String haystack, final int fromIndex, final String characters) {
		if (isNullOrEmpty(haystack) || isNullOrEmpty(characters)) {
			return -1;
		}
		int idx = -1;
		for (char c : characters.toCharArray()) {
			int tmp = haystack.indexOf(c, fromIndex);
			// Keeps the smallest hit across all candidate characters; -1 while nothing has been
			// found.
			if (tmp > -1 && (idx == -1 || tmp < idx)) {
				idx = tmp;
			}
		}
		return idx;
	}
	
	public static String before(final String haystack, final char needle) {
		if (isNullOrEmpty(haystack)) {
			return haystack;
		}
		
		int idx = haystack.indexOf(needle);
		if (idx > -1) {
			return haystack.substring(0, idx);
		} else {
			return haystack;
		}
	}

	/**
	 * Checks whether {@code text} contains any of the characters in {@code charClass}.
	 */
	public static boolean contains(CharSequence text, String charClass) {
		if (text == null) return false;

		int length = text.length();
		for (int i = 0; i < length; i++) {
			// charClass must not be null here when text is non-null.
			if (charClass.indexOf(text.charAt(i)) != -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns {@code pattern} repeated {@code n} times.
	 *
	 * @param pattern the string to be repeated 'n' times
	 * @param n number of repetitions
	 * @return the repeated string, or the empty string
	 */
	public static String repeat(String pattern, int n) {
		if (pattern == null || pattern.length() == 0 || n <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pattern.length() * n);
		for (int i = 0; i < n; i++) {
			sb.append(pattern);
		}
		return sb.toString();
	}
	
	/**
	 * Removes all occurrences of characters contained in {@code charClass} from
	 * the {@code text} {@link String}.
	 */
	public static String remove(String text, String charClass) {
		// The cast holds because remove returns either the given String unchanged or a new String.
		return (String) remove((CharSequence) text, charClass);
	}
	
	/**
	 * Makes {@code CharSequence}'s available for do the same as {@link StringUtils#remove(String, String)}.
	 * Useful if {@code text} is a huge {@link CharSequence} implementation.
	 */
	public static CharSequence remove(CharSequence text, String charClass) {
		// Returns the input object itself when nothing is to be removed, avoiding a copy of large
		// sequences.
		if (!contains(text, charClass)) return text;

		StringBuilder buf = new StringBuilder();
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			if (charClass.indexOf(ch) == -1) {
				buf.append(ch);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Replaces all occurrences of the {@code searchString} with the {@code replacement}.
	 * If {@code searchString} does not occur in {@code text},
	 * or the parameters match the empty {@link String} or are null, nothing is replaced.
	 */
	public static String replace(String text, String searchString, String replacement) {
		return replace(text, searchString, replacement, -1);
	}
	
	/**
	 * Replaces {@code max} occurrences of the {@code searchString}. 
	 * If {@code max} is less than 0, all occurrences will be replaced.
	 * If {@code max} is 0, nothing will be replaced.
	 * Furthermore does the same things like {@link #replace(String, String, String)}.
	 */
	public static String replace(String text, String searchString, String replacement, int max) {
		if(isNullOrEmpty(text) || isNullOrEmpty(searchString) || replacement == null || max == 0) {
			return text;
		}

		int start = 0;
		int end = text.indexOf(searchString, start);
		if(end == -1) {
			return text;
		}
			
		int replLength = searchString.length();
		int increase = replacement.length() - replLength;
		// Buffer growth estimate: a shrinking replacement reserves nothing; otherwise the extra
		// length is multiplied by max, capped at 64, or by 16 when all are replaced. For
		// "ab"->"abcd" with max 3, 2*3 = 6 extra chars.
		increase = increase < 0 ? 0 : increase;
		increase *= max < 0 ? 16 : max > 64 ? 64 : max;
		StringBuilder buf = new StringBuilder(text.length() + increase);
		while (end != -1) {
			buf.append(text.substring(start, end)).append(replacement);
			// Searching resumes after the replaced match, so a replacement containing the search
			// string is not replaced again.
			start = end + replLength;
			// A negative max never reaches zero by decrementing, so all occurrences are replaced.
			if (--max == 0) {
				break;
			}
			end = text.indexOf(searchString, start);	
		}
		buf.append(text.substring(start));
		return buf.toString();
	}
	
	/**
	 * Check if a String's length is longer than @param expectedLength.
	 *  
	 * @param string the string to check
	 * @param expectedLength the expected String length
	 * @return true, if string is longer, false otherwise
	 */
	public static boolean isLongerThan(String string, long expectedLength) {
		return string != null && string.length() > expectedLength;
	}
	

	/**
	 * Removes specified characters found at the beginning and the end of a string.
	 *
	 * @param s The string whichs beginning and ending characters should be trimmed
	 * @param toRemove A string of characters which should be removed froms s
	 *
	 * @return The string without the offending prefixes and suffixes
	 */
	public static String trim(String s, String toRemove) {
		int first = firstNotContained(s, toRemove);
		// first is -1 when s is empty or consists only of removable characters, giving "". s and
		// toRemove must not be null.
		return (first == -1) ? "" : s.substring(first, lastNotContained(s, toRemove, first));
	}

	private static int firstNotContained(String s, String toRemove) {
		for (int i = 0; i < s.length(); i++) {
			if (toRemove.indexOf(s.charAt(i)) == -1) {
				return i;
			}
		}
		return -1;
	}

	private static int lastNotContained(String s, String toRemove, int toIndex) {
		// Scanning down only to first always finds a kept character at first, so -1 is never
		// returned when called from trim.
		for (int i = s.length() - 1; i >= toIndex; i--) {
			if (toRemove.indexOf(s.charAt(i)) == -1) {
				return i + 1;
			}
		}
		return -1;
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		if ((s == null) || (suffix == null)) {
			return false;
		}
		if (suffix.length() > s.length()) {
			return false;
		}
		return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
	}
	
	public static boolean containsIgnoreCase(String text, String search) {
		if (text == null || search == null) return false;
		// A search longer than text gives a negative max and the loop never runs; an empty search
		// matches at index 0.
		final int max = text.length() - search.length();
		for (int i = 0; i <= max; i++) {
			if (text.regionMatches(true, i, search, 0, search.length())) {
				return true;
			}
		}
		return false;
	}
	
	public interface TokenHandler {
		/**
		 * Handles a token
		 * 
		 * @param index     The token index, starting with 0
		 * @param token     The token
		 */
		void handle(int index, String token);
	}
	
	public interface KeyValueTokenHandler {
		/**
		 * Handles a pair of token
		 * 
		 * @param key   the first token, or key
		 * @param value the second token, or value
		 */
		void handle(String key, String value);
	}
	
	public static boolean isBlank(String str) {
		if(isNullOrEmpty(str)) {
			return true;
		}
		
		for(int i = 0; i < str.length(); i++) {
			if(!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	public static String concat(final Iterable<?> list, final String separator) {
		final StringBuilder buf = new StringBuilder();
		
		String sep = "";
		
		// Unlike join, null elements are appended as "null" and empty ones still get a separator;
		// list must not be null.
		for(final Object o : list) {
			buf.append(sep).append(o);
			sep = separator;
		}
		
		return buf.toString();
	}
	
	/**
	 * Tokenizes (splits) an {@link CharSequence} into tokens. The tokens are returned to a 
	 * {@link TokenHandler} callback.
	 * 
	 * @param input     the input to tokenize. If {@code null} is passed the method will do nothing.
	 * @param separator the separator char
	 * @param handler   the token handler
	 * @return the number of tokens
	 */
	public static int tokenize(final String input, final char separator, final TokenHandler handler) {
		return tokenize(input, new SingleCharMatcher(separator), handler);
	}
	
	/**
	 * Tokenize an {@link CharSequence} into tokens. The tokens are returned to a 
	 * {@link TokenHandler} callback.
	 * 
	 * @param input    the input to tokenize. If {@code null} is passed then the method will do nothing.
	 * @param matcher  the separator char matcher. If {@code null} is passed then the method will do nothing.
	 * @param handler  the token handler
	 * @return the number of tokens
	 */
	public static int tokenize(final String input, final CharMatcher matcher, final TokenHandler handler) {
		if (input == null || matcher == null) {
			return 0;
		}
		
		int index = 0;
		
		final StringBuilder buf = new StringBuilder();
		final int len = input.length();
		for (int i = 0; i < len; i++) {
			final char ch = input.charAt(i);
			if (matcher.matches(ch)) {
				// Emits the collected token on each separator, so consecutive separators yield
				// empty tokens.
				handler.handle(index++, buf.toString());
				buf.setLength(0);
			}
			else {
				buf.append(ch);				
			}
		}
		// The last token is always emitted, so empty input still yields one empty token and a
		// count of 1.
		handler.handle(index++, buf.toString());
		
		return index;
	}
	
	/**
	 * Tokenizes an {@link CharSequence} into tokens. Each such token contains a key/value junction element which has
	 * been extracted beforehand. 
	 * The key/value tokens are returned to a {@link KeyValueTokenHandler} callback.
	 * 
	 * @param input     the input to tokenize. If {@code null} is passed then the method will do nothing.
	 * @param separator the separator char
	 * @param keyValueSeparator the key and value separator char
	 * @param handler   the key/value token handler
	 */
	public static void tokenizeKeyValuePairs(final String input, 
									  final char separator, 
									  final char keyValueSeparator,
									  final KeyValueTokenHandler handler) {
		tokenizeKeyValuePairs(input, new SingleCharMatcher(separator), new SingleCharMatcher(keyValueSeparator), handler);
	}

	/**
	 * Tokenizes an {@link CharSequence} into tokens. Each such token contains a key/value junction element which has
	 * been extracted beforehand. 
	 * The key/value tokens are returned to a {@link KeyValueTokenHandler} callback.
	 * 
	 * @param input     the input to tokenize. If {@code null} is passed then the method will do nothing.
	 * @param separator the separator char matcher.
	 * @param keyValueSeparator the key and value separator char matcher
	 * @param handler   the key/value token handler
	 */
	public static void tokenizeKeyValuePairs(final String input, 
									  final CharMatcher separator, 
									  final CharMatcher keyValueSeparator,
									  final KeyValueTokenHandler handler) {
		if (input == null || separator == null || keyValueSeparator == null) {
			return;
		}
		
		final StringBuilder buf = new StringBuilder();
		String key = null;
		final int len = input.length(); 
		for (int i = 0; i < len; i++) {
			final char ch = input.charAt(i);
			// Only the first key/value separator in a pair splits it; later ones are kept as part
			// of the value.
			if (keyValueSeparator.matches(ch) && key == null) {
				key = buf.toString();
				buf.setLength(0);
			}
			else if (separator.matches(ch)) {
				// Segments without a key/value separator are dropped without calling the handler.
				if (key != null) {
					handler.handle(key, buf.toString());
					key = null;
				}
				buf.setLength(0);
			}
			else {
				buf.append(ch);
			}
		}
		if (key != null) {
			handler.handle(key, buf.toString());
		}
	}
	
	/**
	 * Truncates {@code string} to at most {@code maxLength} characters.
	 */
	public static String maybeTruncate(String string, int maxLength) {
		return limitStringSafe(string, maxLength);
	}
	
	static String limitStringSafe(String string, int maxLength ) {
		// A negative maxLength returns the string untouched.
		if (string == null || string.length() <= maxLength || maxLength < 0) {
			return string;
		}
		
		char[] chars = new char[maxLength];
		string.getChars(0, maxLength, chars, 0);
		return new String( chars );
	}
	
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Formats the custom tag bytes as an upper-case hex string.
	 *
	 * No NullPointerException.
	 *
	 * @param customTag byte array with custom tag information
	 * @return "&lt;null&gt;" if {@code customTag} is null. Hex string otherwise
	 */
	public static String getCustomTagHexString( byte[] customTag ) {
		if (customTag == null) {
			return "<null>";
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < customTag.length; ++i) {
			// Masking with 0xFF turns signed bytes into 0..255 so both nibbles index DIGITS: byte
			// -1 gives "FF".
			char c = (char) (customTag[i] & 0xFF);
			buf.append(DIGITS[c >> 4]);
			buf.append(DIGITS[c & 0xF]);
		}

		return buf.toString();
	}
	
	public static String firstNonEmpty(String given, String fallback) {
		return StringUtils.isNullOrEmpty(given) ? fallback : given;
	}

}

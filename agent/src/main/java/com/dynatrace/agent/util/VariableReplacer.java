package com.dynatrace.agent.util;

public abstract class VariableReplacer {
	
	private static final char OPEN_CHAR = '{', CLOSE_CHAR = '}';
	private static final char QUOTE_CHAR = '\'';
	
	/** Extension hook for subclasses to implement replacement of a token with its real value. Returns null if
	 * token could not be replaced. 
	 * 
	 * @param token Token to replace with variable value
	 * @return replaced token, or null if token could not be replaced.
	 */
	protected abstract String replaceToken(String token);

	/**
	 * Handles replacement of variables defined in braces with their defined values
	 * @param pattern The pattern to replace variables in
	 * @return the replaced string
	 */
	public String replaceVariables(String pattern) {
		// Text inside single quotes is copied literally and the quote characters themselves are
		// dropped, e.g. "'{x}'" yields "{x}".
		final StringBuilder result = new StringBuilder(pattern.length());
		final StringBuilder token = new StringBuilder();
		boolean inquote = false;
		boolean invar = false;
		for (int pos = 0; pos < pattern.length(); pos++) {
			final char ch = pattern.charAt(pos);
			if (ch == QUOTE_CHAR) {
				inquote = !inquote;
			} else if (ch == OPEN_CHAR && !inquote) {
				if (invar) {
					throw new IllegalArgumentException("Nested brace");
				}
				invar = true;
			} else if (ch == CLOSE_CHAR && !inquote) {
				if (invar) {
					final String tokenString = token.toString();
					// A token with no replacement is written back with its braces, e.g.
					// "{unknown}".
					final String replacement = replaceToken(tokenString);
					if (replacement != null) {
						result.append(replacement);
					} else {
						// The token is emitted without its quote characters, because quotes were
						// never appended to it.
						result.append(OPEN_CHAR).append(tokenString).append(CLOSE_CHAR);
					}
					invar = false;
					token.setLength(0);
				} else {
					throw new IllegalArgumentException("Unbalanced close brace");
				}
			} else {
				if (invar) {
					token.append(ch);
				} else {
					result.append(ch);
				}
			}
		}
		// A pattern must end with no open brace and no open quote. Null patterns throw
		// NullPointerException.
		if (invar) {
			throw new IllegalArgumentException("Unbalanced open brace");
		} else if (inquote) {
			throw new IllegalArgumentException("Unbalanced quotation");
		}
		return result.toString();
	}
	
}

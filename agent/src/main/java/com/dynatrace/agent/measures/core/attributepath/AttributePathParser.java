/*
 * Recursive-descent parser turning text such as getFoo("x", 2)[0].bar into an AttributePath. The
 * grammar is path = element ('.' element)* EOF and element = identifier ['(' [arg (',' arg)*] ')']
 * ['[' int-or-string ']'], where arguments are quoted strings or non-negative ints. nextToken
 * advances the cursor i and overwrites the single shared token, each parse method inspects and
 * consumes it, and e holds the element being built until parsePathElement adds it to path. A
 * parser instance is therefore single-use, and parseExpression creates one per call.
 */
package com.dynatrace.agent.measures.core.attributepath;

public final class AttributePathParser {

	/**
	 * Token kinds; TYPE_OTHER is any single character that starts no string, number or identifier,
	 * kept as a one-character sval.
	 */
	private static final int TYPE_OTHER = 0;
	private static final int TYPE_QUOTED_STRING = 1;
	private static final int TYPE_IDENTIFIER = 2;
	private static final int TYPE_INT = 3;
	private static final int TYPE_EOF = 4;

	private static class Token {
		@Override
		public String toString() {
			switch (type) {
			case TYPE_QUOTED_STRING:
				return "quoted_string (\"" + sval + "\")";
			case TYPE_IDENTIFIER:
				return "identifier (" + sval + ")";
			case TYPE_INT:
				return "int (" + ival + ")";
			case TYPE_EOF:
				return "eof";
			default:
				return "'" + sval + "'";
			}
		}

		private String sval;
		private int ival;
		private int type;
	}

	/**
	 * One token object is reused, so only the current token is ever available and there is no
	 * lookahead.
	 */
	private final Token token = new Token();
	private final AttributePath.Builder path = new AttributePath.Builder();
	private final String expression;
	private int i;
	private AttributePathElement.Builder e;

	private AttributePathParser(String expression) {
		super();
		this.expression = expression;
		this.i = 0;
	}

	public static AttributePath parseExpression(String expression) throws AttributePathParseException {

		if (expression == null) {
			// A null expression yields the shared empty path without parsing.
			return AttributePath.EMPTY;
		}

		AttributePathParser parser = new AttributePathParser(expression);

		return parser.parse();
	}

	private AttributePath parse() throws AttributePathParseException {
		// Primes the first token; an empty or whitespace-only expression yields an empty path
		// rather than an error.
		nextToken();

		if (token.type == TYPE_EOF) {
			return this.path.build();
		}

		parsePathElement();

		// Checking type before sval avoids calling equals on the null sval of an EOF token.
		while (token.type == TYPE_OTHER && token.sval.equals(".")) {
			nextToken();
			parsePathElement();
		}

		if (token.type == TYPE_EOF) {
			return this.path.build();
		}

		// Trailing input such as a(1)x ends here with "Expected eof or '.' got identifier (x)".
		throw new AttributePathParseException("Expected eof or '.' got " + token);
	}

	/**
	 * Trace for a(1): identifier a starts the element, '(' is consumed, parseArgument adds int 1,
	 * ')' is checked and consumed, then EOF lets parse build a one-element path.
	 */
	private void parsePathElement() throws AttributePathParseException {
		if (token.type != TYPE_IDENTIFIER) {
			throw new AttributePathParseException("Expected identifier got " + token);
		}

		e = new AttributePathElement.Builder();
		e.setMemberName(token.sval);
		nextToken();

		if (token.type == TYPE_OTHER && "(".equals(token.sval)) {
			// An immediate ')' means an empty argument list, so a() is accepted.
			nextToken();

			if (token.type != TYPE_OTHER || !")".equals(token.sval)) {
				parseArgumentList();
			}

			if (token.type != TYPE_OTHER || !")".equals(token.sval)) {
				throw new AttributePathParseException("Expected ')' got " + token);
			}

			nextToken();
		}

		// At most one index is read, so a[0][1] fails at the second '[' back in parse.
		if (token.type == TYPE_OTHER && "[".equals(token.sval)) {
			nextToken();
			parseIndex();

			if (token.type != TYPE_OTHER || !"]".equals(token.sval)) {
				throw new AttributePathParseException("Expected ']' got " + token);
			}

			nextToken();
		}

		// The element is added only after name, arguments and index all parsed; any error throws
		// before this point.
		path.addPathElement(e.build());
	}

	private void parseIndex() throws AttributePathParseException {
		if (token.type == TYPE_INT) {
			e.setArrayOrMapKey(token.ival);
		} else if (token.type == TYPE_QUOTED_STRING) {
			e.setArrayOrMapKey(token.sval);
		} else {
			throw new AttributePathParseException("Expected int or string got " + token);
		}

		nextToken();
	}

	private void parseArgumentList() throws AttributePathParseException {
		parseArgument();

		while (token.type == TYPE_OTHER && ",".equals(token.sval)) {
			nextToken();
			parseArgument();
		}

	}

	private void parseArgument() throws AttributePathParseException {
		if (token.type == TYPE_QUOTED_STRING) {
			e.addArgument(token.sval);
		} else if (token.type == TYPE_INT) {
			e.addArgument(token.ival);
		} else {
			throw new AttributePathParseException("Expected argument got " + token);
		}

		nextToken();
	}

	private void nextToken() throws AttributePathParseException {
		// Whitespace between tokens is skipped, so a ( 1 ) parses like a(1); whitespace inside
		// quotes is kept by nextQuotedString.
		while (this.i < expression.length() && Character.isWhitespace(expression.charAt(this.i))) {
			++this.i;
		}

		// Once the input is exhausted every further call keeps returning EOF.
		if (this.i >= expression.length()) {
			token.type = TYPE_EOF;
			token.sval = null;
			return;
		}

		char c = expression.charAt(this.i);

		if (c == '\"' || c == '\'') {
			nextQuotedString();
		} else if (Character.isDigit(c)) {
			// A leading digit starts a number, so 1abc lexes as int 1 then identifier abc.
			nextNumber();
		} else if (Character.isJavaIdentifierStart(c)) {
			nextIdentifier();
		} else {
			token.type = TYPE_OTHER;
			// One character per token, so multi-character operators are never formed and a minus
			// sign makes -1 an invalid argument.
			token.sval = "" + c;
			++this.i;
		}
	}

	private void nextIdentifier() {
		StringBuilder sb = new StringBuilder();

		while (this.i < expression.length() && Character.isJavaIdentifierPart(expression.charAt(this.i))) {
			sb.append(expression.charAt(this.i++));
		}

		token.sval = sb.toString();
		token.type = TYPE_IDENTIFIER;
	}

	private void nextNumber() throws AttributePathParseException {
		StringBuilder sb = new StringBuilder();

		while (this.i < expression.length() && Character.isDigit(expression.charAt(this.i))) {
			sb.append(expression.charAt(this.i++));
		}

		try {
			// Digits only, so the value is non-negative; anything above Integer.MAX_VALUE, such as
			// 3000000000, throws NumberFormatException, rethrown as a parse error.
			int parsed = Integer.parseInt(sb.toString());
			token.sval = sb.toString();
			token.ival = parsed;
			token.type = TYPE_INT;
		} catch (NumberFormatException e) {
			throw new AttributePathParseException("Error while parsing number '" + sb.toString() + "'", e);
		}
	}

	private void nextQuotedString() throws AttributePathParseException {
		boolean inEscape = false;
		// Either quote may open a string and only the same quote closes it, so "it's" needs no
		// escape.
		char delim = expression.charAt(this.i++);
		StringBuilder sb = new StringBuilder();

		while (this.i < expression.length()) {
			char c = expression.charAt(this.i++);

			// A backslash makes the next character literal with no escape sequences: 'it\'s' gives
			// it's, and \n gives the letter n.
			if (inEscape) {
				sb.append(c);
				inEscape = false;
			} else if (c == '\\') {
				inEscape = true;
			} else if (c == delim) {
				token.type = TYPE_QUOTED_STRING;
				token.sval = sb.toString();
				return;
			} else {
				sb.append(c);
			}
		}

		// Reached for an unterminated string, including one ending in a lone backslash.
		throw new AttributePathParseException("EOF while parsing quoted string. Expected: '" + delim + "'");
	}
}

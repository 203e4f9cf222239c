/*
 * Immutable ordered list of path elements, each naming a member with optional arguments and index,
 * built by AttributePathParser through the nested Builder.
 */
package com.dynatrace.agent.measures.core.attributepath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AttributePath {

	/**
	 * Shared path with no elements; also the result for null or unparsable expressions.
	 */
	public static final AttributePath EMPTY = new Builder().build();

	private final List<AttributePathElement> pathElements;

	private AttributePath(Builder builder) {
		// Copying the builder's list and wrapping it unmodifiable stops later builder use or
		// callers from altering the path.
		pathElements = Collections.unmodifiableList(new ArrayList<AttributePathElement>(builder.pathElements));
	}

	public static AttributePath parse(String expression) {
		// Any parse error yields EMPTY, the same as an empty expression;
		// AttributePathParser.parseExpression gives the error message instead.
		try {
			return AttributePathParser.parseExpression(expression);
		} catch (AttributePathParseException e) {
			return EMPTY;
		}
	}

	public List<AttributePathElement> getPathElements() {
		return pathElements;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof AttributePath)) {
			return false;
		}

		AttributePath attributePath = (AttributePath) obj;

		// Paths are equal when their element lists hold equal elements in the same order.
		if ((this.pathElements != null && attributePath.pathElements != null
				&& !this.pathElements.equals(attributePath.pathElements))
				|| ((this.pathElements == null) ^ (attributePath.pathElements == null))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int hash = 17;

		if (this.pathElements != null) {
			hash = hash * 31 + this.pathElements.hashCode();
		}

		return hash;
	}

	public static class Builder {
		private final ArrayList<AttributePathElement> pathElements = new ArrayList<AttributePathElement>();

		/**
		 * Package-private, so only code in this package, such as the parser, adds elements; null
		 * elements are dropped.
		 */
		Builder addPathElement(AttributePathElement e) {
			if (e != null) {
				pathElements.add(e);
			}
			return this;
		}

		public AttributePath build() {
			return new AttributePath(this);
		}
	}
}

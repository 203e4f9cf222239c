/*
 * Holds an injection rule plus an optional HTML pattern, both final; equals and hashCode use both
 * fields, so two instances with the same rule and pattern are equal and hash alike, and toString
 * gives a short label for logging.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;

/**
 * Object representing the concrete injection behavior.
 * @see SerializationConstants.InjectionUriSpecificRule
 *
 */
public final class InjectionBehavior {

	public final SerializationConstants.InjectionUriSpecificRule rule;
	public final String htmlPattern;

	/**
	 * Leaves htmlPattern null; toString shows the pattern only for the Before/AfterSpecificHtml
	 * rules.
	 */
	public InjectionBehavior(final SerializationConstants.InjectionUriSpecificRule rule) {
		this.rule = rule;
		htmlPattern = null;
	}

	public InjectionBehavior(final SerializationConstants.InjectionUriSpecificRule rule, final String htmlPattern) {
		this.rule = rule;
		this.htmlPattern = htmlPattern;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash to 0, matching the null handling in equals.
		result = prime * result + (htmlPattern == null ? 0 : htmlPattern.hashCode());
		result = prime * result + (rule == null ? 0 : rule.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final InjectionBehavior other = (InjectionBehavior) obj;
		if (htmlPattern == null) {
			if (other.htmlPattern != null) {
				return false;
			}
		} else if (!htmlPattern.equals(other.htmlPattern)) {
			return false;
		}
		// Identity comparison is enough because enum constants are singletons.
		if (rule != other.rule) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		switch (rule) {
		case AfterSpecificHtml:
			return "after '" + htmlPattern + "'";

		case Automatic:
			return "auto";

		case BeforeSpecificHtml:
			return "before '" + htmlPattern + "'";

		case DoNotInject:
			return "noop";

		case DoNotInjectionOnThisAndSubsequent:
			return "block";

		// Reached for any rule constant not listed above.
		default:
			return "(faulty InjectionBehavior)";
		}
	}
}

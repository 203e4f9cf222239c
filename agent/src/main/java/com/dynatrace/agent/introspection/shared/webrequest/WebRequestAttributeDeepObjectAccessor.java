package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.util.DeepObjectAccess;

/**
 * representation of a deep object accessor for web request attributes
 *
 */
public final class WebRequestAttributeDeepObjectAccessor {

	private final WebRequestAttributeSourceType sourceType;
	private final String name;
	private DeepObjectAccess.Expression expression;

	/**
	 * create a new instance
	 *
	 * @param sourceType source type
	 * @param name attribute name
	 * @param accessorString deep object accessor (possibly <code>null</code>)
	 */
	public WebRequestAttributeDeepObjectAccessor(WebRequestAttributeSourceType sourceType, String name, String accessorString) {
		this.sourceType = sourceType;
		this.name = name;

		// A null accessor string leaves expression null; otherwise it is parsed once, here.
		if (accessorString != null) {
			this.expression = DeepObjectAccess.parseExpression(accessorString);
		}
	}

	/**
	 * return the attribute name
	 *
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * return the source type
	 *
	 * @return source type
	 */
	public WebRequestAttributeSourceType getSourceType() {
		return sourceType;
	}

	/**
	 * return property deep object accessor expression (possibly <code>null</code>)
	 *
	 * @return expression
	 */
	public DeepObjectAccess.Expression getExpression() {
		return expression;
	}

}

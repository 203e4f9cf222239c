/*
 * Immutable holder for one configured web request attribute, as built by
 * WebRequestAttributeConfigParser.addAttributePatternJson. It keeps the source type, the name, the
 * service attribute id, the three expression strings and an optional deep object accessor, exactly
 * as given.
 */
package com.dynatrace.agent.introspection.shared.webrequest;

public class WebRequestAttributeEntry {
	
	/**
	 * Null when the configured source string was not mapped by
	 * WebRequestAttributeSourceType.fromSource.
	 */
	private final WebRequestAttributeSourceType sourceType;
	private final String name;
	private final String serviceCallAttributeId;
	private final String expression;
	private final String closeExpression;
	private final String expressionTransformation;
	/**
	 * Null unless a non-blank accessor was configured; otherwise the same instance the parser also
	 * keeps in its accessors list.
	 */
	private final WebRequestAttributeDeepObjectAccessor attributeAccessor;
	
	public WebRequestAttributeEntry(
			WebRequestAttributeSourceType sourceType, 
			String name, 
			String serviceCallAttributeId,
			String expression, 
			String closeExpression,
			String expressionTransformation,
			WebRequestAttributeDeepObjectAccessor attributeAccessor) {
		this.sourceType = sourceType;
		this.name = name;
		this.serviceCallAttributeId = serviceCallAttributeId;
		this.expression = expression;
		this.closeExpression = closeExpression;
		this.expressionTransformation = expressionTransformation;
		this.attributeAccessor = attributeAccessor;
	}
	
	public WebRequestAttributeSourceType getSourceType() {
		return sourceType;
	}
	
	public String getName() {
		return name;
	}
	
	public String getServiceCallAttributeId() {
		return serviceCallAttributeId;
	}
	
	public WebRequestAttributeDeepObjectAccessor getAttributeAccessor() {
		return attributeAccessor;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public String getCloseExpression() {
		return closeExpression;
	}
	
	public String getExpressionTransformation() {
		return expressionTransformation;
	}
	
}

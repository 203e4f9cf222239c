/*
 * Collects web request attribute definitions from JSON sensor properties, one call to
 * addAttributePatternJson per property. Each call reads the property's fields, maps the source
 * string to a source type and adds the name to the set for that source. It then returns an entry
 * that bundles all the fields. Request and response header names are stored lower-cased, so they
 * line up with CapturingKeys, which lower-cases keys for header sources. Other names keep their
 * case. The getters return the live sets and list, so later calls change what earlier callers
 * hold.
 */
package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebRequestAttributeConfigParser {
	
	private final Set<String> requestHeaderNamesToCapture = new HashSet<String>();
	private final Set<String> responseHeaderNamesToCapture = new HashSet<String>();
	private final Set<String> parameterNamesToCapture = new HashSet<String>();
	private final Set<String> requestAttributeNamesToCapture = new HashSet<String>();
	private final Set<String> sessionAttributeNamesToCapture = new HashSet<String>();
	
	/**
	 * Stays null until the first property with a non-blank accessor, so getAccessors returns null
	 * rather than an empty list when no accessor was configured.
	 */
	private List<WebRequestAttributeDeepObjectAccessor> accessors = null; 
	
	public WebRequestAttributeEntry addAttributePatternJson(JSONObject sensorProperty, String source) {
		String serviceCallAttributeId = sensorProperty.queryString("serviceAttributeId");
		String name = sensorProperty.queryString("name");
		String accessor = sensorProperty.queryString("accessor");
		String expression = sensorProperty.queryString("expression");
		String closeExpression = sensorProperty.queryString("closeExpression");
		String expressionTransformation = sensorProperty.queryString("expressionTransformation");
		WebRequestAttributeDeepObjectAccessor attributeAccessor = null;
		WebRequestAttributeSourceType sourceType = WebRequestAttributeSourceType.fromSource(source);
	
		// fromSource returns null for any other string, "servletContextAttribute" included; then
		// no set receives the name, but an entry with a null source type is still returned.
		if (sourceType != null) {
			switch (sourceType) {
	
			case REQUESTHEADER:
				// name must be non-null here, since it is lower-cased; a "Content-Type" header
				// becomes "content-type".
				requestHeaderNamesToCapture.add(name.toLowerCase());
			    break;
	
			case RESPONSEHEADER:
				responseHeaderNamesToCapture.add(name.toLowerCase());
			    break;
	
			case PARAMETER:
				parameterNamesToCapture.add(name);
			    break;
	
			case REQUESTATTRIBUTE:
				requestAttributeNamesToCapture.add(name);
			    break;
	
			case SESSIONATTRIBUTE:
				sessionAttributeNamesToCapture.add(name);
			    break;
	
			default:
			    break;
	
			}
		}
	
		// An accessor of only whitespace counts as absent. A non-blank one is parsed once,
		// attached to the returned entry and appended to accessors.
		if (accessor != null && accessor.trim().length() != 0) {
			if (accessors == null) {
				accessors = new ArrayList<WebRequestAttributeDeepObjectAccessor>();
	    }
			attributeAccessor = new WebRequestAttributeDeepObjectAccessor(sourceType, name, accessor);
			accessors.add(attributeAccessor);
	  }
		
		return new WebRequestAttributeEntry(
				sourceType,
				name,
				serviceCallAttributeId,
				expression,
				closeExpression,
				expressionTransformation,
				attributeAccessor);
	}
	
	public Set<String> getRequestHeaderNamesToCapture() {
		return requestHeaderNamesToCapture;
	}
	
	public Set<String> getResponseHeaderNamesToCapture() {
		return responseHeaderNamesToCapture;
	}
	
	public Set<String> getParameterNamesToCapture() {
		return parameterNamesToCapture;
	}
	
	public Set<String> getRequestAttributeNamesToCapture() {
		return requestAttributeNamesToCapture;
	}
	
	public Set<String> getSessionAttributeNamesToCapture() {
		return sessionAttributeNamesToCapture;
	}
	
	public List<WebRequestAttributeDeepObjectAccessor> getAccessors() {
		return accessors;
	}
	
}

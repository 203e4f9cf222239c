/*
 * Captures service call attribute values on the current trace tag's sub-path. Each Capture method
 * wraps its value in a typed Scav and passes it to captureScav, which logs it when debugging is on
 * and attaches it through ServiceCallAttributesUtil. CaptureObject resolves an optional deep
 * accessor, renders the result as a string, and routes it through CaptureString so it gets the
 * same optional transformation. Callers can use CheckNodeLimit to skip capturing once the sub-path
 * accepts no more attributes.
 */
package com.dynatrace.agent.introspection.servicecallattributes;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.DeepObjectAccess;
import com.dynatrace.agent.util.StringCapturing;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvokerInterface;

public final class MethodServiceCallAttributeIntrospection {

	/**
	 * Limit passed to makeArrayString when an object attribute is an array.
	 */
	private static final int STRINGLIMIT_ARRAY_CAPTURING = 100000;

	/**
	 * When no more attributes can be added, returns OFF and logs a throttled warning that includes
	 * the configured per-sub-path maximum.
	 */
	public IntrospectionResult CheckNodeLimit(final TraceTag traceTag) {
		if (traceTag.subPath.getSubPathRef().canAddServiceCallAttribute()) {
			return IntrospectionResult.ON;
		} else {
			ServiceCallAttributesSensor.get().logThrottledWarning("Will not capture scav, as node limit '%d' has been reached.",
					AgentOptions.optionMaxServiceCallAttributesPerSubPathJava);
			return IntrospectionResult.OFF;
		}
	}

	private void captureScav(final TraceTag traceTag, final Scav scav) {
		if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
			Logger.log(Logger.LogLevel.DEBUG, "sc attr   ", "    capturing scav: " + scav.toString());
		}
		ServiceCallAttributesUtil.attachScav(traceTag.subPath, scav);
	}

	public void CaptureBoolean(final TraceTag traceTag, final String attributeId, final Boolean attributeValue) {
		final Scav scav = Scav.newBoolean(attributeId, attributeValue);
		captureScav(traceTag, scav);
	}

	public void CaptureChar(final TraceTag traceTag, final String attributeId, final Character attributeValue) {
		final Scav scav = Scav.newChar(attributeId, attributeValue);
		captureScav(traceTag, scav);
	}

	public void CaptureIntegerNumber(final TraceTag traceTag, final String attributeId, final Number attributeValue) {
		final Scav scav = Scav.newIntegerNumber(attributeId, attributeValue);
		captureScav(traceTag, scav);
	}

	/**
	 * Only exact Double and Float values are captured. A null value or any other Number type, such
	 * as BigDecimal, produces no attribute at all, not even a null one.
	 */
	public void CaptureFloatingNumber(final TraceTag traceTag, final String attributeId, final Number attributeValue) {
		if (attributeValue != null && attributeValue.getClass().equals(Double.class)) {
			captureScav(traceTag, Scav.newDoubleNumber(attributeId, attributeValue));
		} else if (attributeValue != null && attributeValue.getClass().equals(Float.class)) {
			captureScav(traceTag, Scav.newFloatNumber(attributeId, attributeValue));
		}
	}

	public void CaptureString(final TraceTag traceTag, final String attributeId, final String attributeValue, final int expressionTransformationType, final String expression, final String closingExpression) {
		// A null value is recorded as an explicit null attribute rather than skipped, and no
		// transformation is attempted.
		if (attributeValue == null) {
			captureScav(traceTag, Scav.newNull(attributeId));
			return;
		}

		// 2: extract before, 3: extract after, 4: extract between; anything else keeps the value as is
		String transformedAttributeValue = attributeValue;
		if (expressionTransformationType == 2) {
			transformedAttributeValue = ScavTransformation.extractBefore(attributeValue, expression);
		} else if (expressionTransformationType == 3) {
			transformedAttributeValue = ScavTransformation.extractAfter(attributeValue, expression);
		} else if (expressionTransformationType == 4) {
			transformedAttributeValue = ScavTransformation.extractBetween(attributeValue, expression, closingExpression);
		}

		final Scav scav = Scav.newString(attributeId, transformedAttributeValue);
		captureScav(traceTag, scav);
	}

	public void CaptureObject(final TraceTag traceTag, final String attributeId, Object attributeValue, final String deepObjectAccessor, final int expressionTransformationType, final String expression, final String closingExpression) {
		try {
			if (attributeValue != null && deepObjectAccessor != null && deepObjectAccessor.length() > 0) {
				final ReflectiveInvokerInterface<Object> reflectiveInvoker = ServiceCallAttributesSensor.get().getReflectiveInvoker();
				// attributeValue is reassigned to the accessor's result, so every later step works
				// on the resolved value.
				attributeValue = DeepObjectAccess.parseExpression(deepObjectAccessor).eval(attributeValue, reflectiveInvoker);
				// Compares by identity with the failure sentinel and records its string form
				// directly, which skips the transformation.
				if (DeepObjectAccess.STRING_ACCESSOR_FAILED == attributeValue) {
					captureScav(traceTag, Scav.newString(attributeId, attributeValue.toString()));
					return;
				}
			}
			// Reached either for a null input or when the accessor resolves to null.
			if (attributeValue == null) {
				captureScav(traceTag, Scav.newNull(attributeId));
				return;
			}
			String valueString;
			// Arrays go through makeArrayString because an array's own toString shows no elements.
			if (attributeValue.getClass().isArray()) {
				valueString = StringCapturing.makeArrayString(attributeValue, STRINGLIMIT_ARRAY_CAPTURING);
			} else {
				valueString = attributeValue.toString();
			}
			CaptureString(traceTag, attributeId, valueString, expressionTransformationType, expression, closingExpression);
		} catch (Exception e) {
			captureScav(traceTag, Scav.newString(attributeId, "<exception in toString()> " + e.getMessage()));
		}
	}

}

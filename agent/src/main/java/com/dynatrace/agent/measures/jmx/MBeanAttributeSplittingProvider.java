/*
 * Gives an MBean one dimension value taken from one of its attributes, optionally following an
 * attribute path. getDimension reads the attribute through the server proxy, walks the path with
 * apply and turns the result into a Dimension with createDimension. Every failure becomes a
 * placeholder string value instead of an exception. equals and hashCode cover all three fields, so
 * providers with the same configuration compare equal.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.core.attributepath.AttributePathElement;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.reflector.MakeAccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public final class MBeanAttributeSplittingProvider implements MBeanSplittingProvider {
	private final String dimensionKey;
	private final String attributeName;
	private final AttributePath attributePath;

	public MBeanAttributeSplittingProvider(String dimensionKey, String attributeName, AttributePath attributePath) {
		this.dimensionKey = dimensionKey;
		this.attributeName = attributeName;
		this.attributePath = attributePath;
	}
	
	public String getDimensionKey() {
		return dimensionKey;
	}

	public String getAttributeName() {
		return attributeName;
	}
	
	/**
	 * A missing attribute or MBean gives "<unavailable>". Any other exception gives
	 * "<error-threw-exception>", and its stack trace is logged only when verbose debugging is on.
	 */
	public Dimension getDimension(MBeanServerProxy mBeanServerProxy, ObjectName objectName) {
		Object dimensionValue = null;

		try {
			dimensionValue = mBeanServerProxy.getAttribute(objectName, attributeName);
			if (attributePath != null) {
				dimensionValue = apply(dimensionValue, attributePath);
			}
			return createDimension(dimensionKey, dimensionValue);
			
		} catch (AttributeNotFoundException e) {
			return createDimension(dimensionKey, "<unavailable>");
		}  catch (InstanceNotFoundException e) {
			return createDimension(dimensionKey, "<unavailable>");
		} catch (Exception e) {
			if (DebugFlags.debugMetricsVerboseJava) {
				Logger.logDebug("metrics   ", ExceptionHelper.stackTraceToString(e));
			}
			
			return createDimension(dimensionKey, "<error-threw-exception>");
		}
	}

	/**
	 * Only String values are used as they are; null becomes "<null>", and any other type, such as
	 * a number, becomes "<error-not-a-string>".
	 */
	private static Dimension createDimension(final String key, Object value) {
		if (value == null) {
			return Dimension.from(key, "<null>");
		}

		if (value instanceof String) {
			return Dimension.from(key, (String) value);
		}

		return Dimension.from(key, "<error-not-a-string>");
	}

	/**
	 * Unlike readComplexAttribute, this follows a single object: arrays, maps and lists are not
	 * indexed or expanded. A missing accessor returns a marker string that becomes the dimension
	 * value, and a null at any step ends the walk with null.
	 */
	private static Object apply(Object attributeValue, AttributePath attributePath) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (attributeValue == null) {
			return null;
		}

		Object current = attributeValue;
		for (AttributePathElement pathElement : attributePath.getPathElements()) {
			Method attributeMethod = pathElement.findMethod(current.getClass());
			if (attributeMethod == null) {
				return "<error-accessor-method-not-found>";
			}

			MakeAccessible.makeAccessible(attributeMethod);
			current = attributeMethod.invoke(current, pathElement.getArguments());
			if (current == null) {
				return null;
			}
		}

		return current;
	}

	/**
	 * Uses the same three fields as equals, with null counted as 0, so equal providers have equal
	 * hash codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimensionKey == null) ? 0 : dimensionKey.hashCode());
		result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
		result = prime * result + ((attributePath == null) ? 0 : attributePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final MBeanAttributeSplittingProvider other = (MBeanAttributeSplittingProvider) obj;
		if (dimensionKey == null) {
			if (other.dimensionKey != null)
				return false;
		} else if (!dimensionKey.equals(other.dimensionKey))
			return false;
		if (attributeName == null) {
			if (other.attributeName != null)
				return false;
		} else if (!attributeName.equals(other.attributeName))
			return false;
		if (attributePath == null) {
			if (other.attributePath != null)
				return false;
		} else if (!attributePath.equals(other.attributePath))
			return false;
		return true;
	}
}

/*
 * Reads the subscribed attributes of one MBean, turns their values into numbers and books them
 * into each subscription's measure. read matches subscription names against the MBean's attribute
 * names, which it caches on the MBeanReference, and retries a missing name with its first
 * character's case swapped. It fetches all matched values in one bulk call, or reads them one by
 * one when the exception chain carries an AFRuntimeException. It then gives each returned
 * attribute to every subscription whose name matches. Plain values go through readSimpleAttribute,
 * and values reached through an attribute path go through readComplexAttribute first. Problems are
 * recorded as errors on the subscriptions, and only InstanceNotFoundException reaches the caller.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.core.attributepath.AttributePathElement;
import com.dynatrace.agent.measures.extensions.ExtensionErrorType;
import com.dynatrace.agent.util.reflector.MakeAccessible;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class MBeanAttributeReader {

	private MBeanAttributeReader() {
	}

	public static void read(MBeanReference beanReference, List<MBeanAttributeSubscriptionInstance> attributeSubscriptions) throws InstanceNotFoundException {
		final MBeanServer mBeanServer = beanReference.getBeanServer();
		final ObjectName objectName = beanReference.getObjectName();
		// Without a server or object name nothing is read and no subscription gets an error.
		if (mBeanServer == null || objectName == null) {
			return;
		}

		AttributeList attributeValues = null;
		final List<MBeanAttributeSubscriptionInstance> applyableAttributeSubscriptions = new ArrayList<MBeanAttributeSubscriptionInstance>();

		Set<String> applyableAttributeNames = null;
		// Holds the subscribed spellings that matched only after the case swap;
		// isAttributeNameMatch uses it later to pair them with the returned attribute names.
		Set<String> applyableAttributeNamesIgnoreFirstCharacterCase = new HashSet<String>();
		try {
			// The attribute names are cached on the reference so that getMBeanInfo is not called
			// on every read; both failure paths below clear the cache, so the next read fetches
			// them again.
			Set<String> availableAttributes = beanReference.getCachedAttributeNames();
			if (availableAttributes == null) {
				final MBeanInfo mBeanInfo = mBeanServer.getMBeanInfo(objectName);
				availableAttributes = getAttributeNames(mBeanInfo);

				beanReference.setCachedAttributeNames(availableAttributes);
			}

			applyableAttributeNames = new HashSet<String>();
			for (MBeanAttributeSubscriptionInstance attributeSubscription : attributeSubscriptions) {
				final String attributeSubscriptionName = attributeSubscription.getAttributeName();
				if (availableAttributes.contains(attributeSubscriptionName)) {
					applyableAttributeSubscriptions.add(attributeSubscription);
					applyableAttributeNames.add(attributeSubscriptionName);
				} else if (attributeSubscriptionName != null && attributeSubscriptionName.length() > 0) {
					// try again with the case of the first character swapped
					String alternativeAttributeSubscriptionName = getAttributeNameWithDifferentCase(attributeSubscriptionName);

					// For example, the subscription "heapUsed" finds the attribute "HeapUsed":
					// "HeapUsed" is requested from the MBean, and "heapUsed" is remembered for
					// matching.
					if (availableAttributes.contains(alternativeAttributeSubscriptionName)) {
						applyableAttributeSubscriptions.add(attributeSubscription);
						applyableAttributeNames.add(alternativeAttributeSubscriptionName);
						applyableAttributeNamesIgnoreFirstCharacterCase.add(attributeSubscriptionName);
					} else {
						// A missing attribute is reported as an error only when this agent option
						// is set; otherwise the subscription is skipped without an error.
						if (AgentOptions.optionMissingJmxAttributeIsErrorJava) {
							attributeSubscription.addError(beanReference.getObjectName(), ExtensionErrorType.ATTRIBUTE_NOT_FOUND);
						}

						if (DebugFlags.debugMetricsVerboseJava) {
							Logger.logDebug("metrics   ", Logger.Padding.ABORT, "MBean " + objectName.toString() + " does not have attribute '" + attributeSubscriptionName + "'");
						}
					}
				}
			}

			// Also reached when the subscription list is empty, so the bulk call is not made with
			// no names.
			if (applyableAttributeNames.isEmpty()) {
				return;
			}

			final String[] applyableAttributeNamesArray = applyableAttributeNames.toArray(new String[applyableAttributeNames.size()]);
			attributeValues = beanReference.getAttributes(applyableAttributeNamesArray);
			
		} catch (Exception e) {
			// The fallback needs the name set to exist, so a failure in getMBeanInfo above always
			// takes the else branch. It also needs a cause three levels deep whose class name
			// contains AFRuntimeException after its first character, as a package-qualified name
			// does.
			if (applyableAttributeNames != null && //
					e.getCause() != null && //
					e.getCause().getCause() != null && //
					e.getCause().getCause().getCause() != null && //
					e.getCause().getCause().getCause().getClass().getName().indexOf("AFRuntimeException") > 0) {

				try {
					final MBeanInfo mBeanInfo = mBeanServer.getMBeanInfo(objectName);
				
					// Glassfish fallback: read the attributes one by one
					MBeanAttributeInfo[] attributesInfos = mBeanInfo.getAttributes();
					// Only names that are both in the current MBeanInfo and in the matched set are
					// read. The set holds the MBean's own spelling, including the case-swapped
					// names, so these lookups match.
					attributeValues = new AttributeList();
					// for all known attributes
					for (int i = 0; i < attributesInfos.length; i++) {
						String attributeName = attributesInfos[i].getName();

						// only if we are interested
						if (applyableAttributeNames.contains(attributeName)) {
							// ask for the value
							Object attributeValue = beanReference.getAttribute(attributeName);
							// and store the attribute
							attributeValues.add(new Attribute(attributeName, attributeValue));
						}

					}

				} catch (Exception e1) {
					// When the fallback fails, the cache is cleared and the original exception e
					// is logged, but no error is recorded on the subscriptions.
					beanReference.clearCache();

					if (DebugFlags.debugMetricsJava) {
						Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "metrics   ", "Fallback for Glassfish failed", e);
					}
					
					return;
				}
			} else {
				beanReference.clearCache();
	
				for (MBeanAttributeSubscriptionInstance applyableAttributeSubscription : applyableAttributeSubscriptions) {
					// Each subscription matched so far gets the error, which is all of them once
					// matching has finished.
					applyableAttributeSubscription.addError(beanReference.getObjectName(), ExtensionErrorType.ATTRIBUTE_THREW_EXCEPTION);
				}
	
				if (e.getClass().getName().equals("javax.management.InstanceNotFoundException")) {
					// The errors are recorded before rethrowing so the caller still sees them. The
					// class-name check is exact, so subclasses of InstanceNotFoundException are
					// only logged.
					throw (InstanceNotFoundException) e;
				}
	
				if (DebugFlags.debugMetricsJava) {
					Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "metrics   ", "Reading JMX attributes " + applyableAttributeNames + " from MBean " + beanReference.getName() + " caused an exception", e);
				}

				return;
			}
		}
		
		if (attributeValues == null) {
			return;
		}

		// Entries of the AttributeList that are not Attribute objects are ignored.
		for (Object item : attributeValues) {
			if (!(item instanceof Attribute)) {
				continue;
			}
			
			final Attribute attribute = (Attribute) item;
			final String attributeName = attribute.getName();

			// One returned attribute can feed several subscriptions that name the same attribute,
			// so every subscription is checked.
			for (MBeanAttributeSubscriptionInstance applyableAttributeSubscription : applyableAttributeSubscriptions) {
				String subscribedAttributeName = applyableAttributeSubscription.getAttributeName();

				// match names, for some attributes ignoring the case of the first character
				if (isAttributeNameMatch(subscribedAttributeName, attributeName, applyableAttributeNamesIgnoreFirstCharacterCase)) {

					// A failure here is only logged, and the remaining subscriptions are still
					// served.
					try {
						if (applyableAttributeSubscription.hasAttributePath()) {
							Object attributeValue = attribute.getValue();
							readComplexAttributeToSubscription(beanReference.getObjectName(), attributeValue, applyableAttributeSubscription);
						} else {
							Object attributeValue = attribute.getValue();
							readSimpleAttributeToSubscription(beanReference.getObjectName(), attributeValue, applyableAttributeSubscription);
						}
					} catch (Exception e) {
						if (DebugFlags.debugMetricsJava) {
							Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "metrics   ", "Reading JMX attribute " + applyableAttributeSubscription.getAttributeName() + " from MBean" + beanReference.getName() + " caused an exception", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true on an exact match. Otherwise it needs equal lengths, the expected name in the
	 * case-swapped set, first characters equal ignoring case and the rest equal exactly. For
	 * example, "heapUsed" in the set matches "HeapUsed", but "heapused" does not, because "used"
	 * differs from "Used".
	 */
	static boolean isAttributeNameMatch(String expectedAttributeName, String actualAttributeName, Set<String> applyableAttributeNamesIgnoreFirstCharacterCase) {
		// exact match?
		if (expectedAttributeName.equals(actualAttributeName)) {
			return true;
		} else {
			// no exact match - are the strings of the same length?
			if (expectedAttributeName.length() != actualAttributeName.length()) {
				return false;
			}

			// does this attribute need special treatment?
			if (!applyableAttributeNamesIgnoreFirstCharacterCase.contains(expectedAttributeName)) {
				return false;
			}

			// do they match, when ignoring case of first character?
			if (expectedAttributeName.regionMatches(true, 0, actualAttributeName, 0, 1)) {

				// and the rest is the same?
				if (!expectedAttributeName.regionMatches(false, 1, actualAttributeName, 1, expectedAttributeName.length() - 1)) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the first character's case is swapped and the rest is copied. A first character without
	 * case is not appended, so "1abc" becomes "abc".
	 */
	private static String getAttributeNameWithDifferentCase(String attributeName) {
		StringBuilder sb = new StringBuilder(attributeName.length());

		final char firstChar = attributeName.charAt(0);

		// if this is upper, use lower
		if (Character.isUpperCase(firstChar)) {
			sb.append(Character.toLowerCase(firstChar));
		}

		// if this is lower, use upper
		if (Character.isLowerCase(firstChar)) {
			sb.append(Character.toUpperCase(firstChar));
		}

		sb.append(attributeName.substring(1));
		return sb.toString();
	}

	/**
	 * Returns a set of all attribute names of given MBeanInfo.
	 */
	private static Set<String> getAttributeNames(MBeanInfo mBeanInfo) {
		final MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
		final Set<String> res = new HashSet<String>(attributes.length);
		for (MBeanAttributeInfo mBeanAttributeInfo : attributes) {
			res.add(mBeanAttributeInfo.getName());
		}
		return res;
	}

	/**
	 * Reads the value of a simple MBean attribute into the subscription's
	 * measure.
	 */
	private static void readSimpleAttributeToSubscription(ObjectName objectName, Object attributeValue, MBeanAttributeSubscriptionInstance subscription) {
		// A null result means the value was unusable and readSimpleAttribute has already recorded
		// the error.
		Number numberAttributeValue = readSimpleAttribute(objectName, attributeValue, subscription);
		if (numberAttributeValue != null) {
			subscription.bookValue(numberAttributeValue);
		}
	}

	/**
	 * Numbers are returned unchanged, and true and false become 1 and 0. Strings are parsed as a
	 * double, so "12.5" gives 12.5. Null and all other types record an error and give null.
	 */
	private static Number readSimpleAttribute(ObjectName objectName, Object attributeValue, MBeanAttributeSubscriptionInstance subscription) {
		// if we got a null, something is wrong
		if (attributeValue == null) {

			subscription.addError(objectName, ExtensionErrorType.ATTRIBUTE_WAS_NULL);
			return null;
		}

		if (attributeValue instanceof Number) {
			return (Number) attributeValue;
		} else if (attributeValue instanceof Boolean) {

			Boolean boolValue = (Boolean) attributeValue;
			return boolValue.booleanValue() ? 1 : 0;
		} else if (attributeValue instanceof String) {

			String stringValue = (String) attributeValue;

			// only try to parse if parsing did not fail before
			if (!subscription.hasNumericParsingFailed()) {

				try {
					return Double.parseDouble(stringValue);
				} catch (NumberFormatException nfe) {
					// we can not get a numeric value from this string
					subscription.setNumericParsingFailed();

					subscription.addError(objectName, ExtensionErrorType.ATTRIBUTE_UNPARSABLE);
					return null;
				}
			} else {
				subscription.addError(objectName, ExtensionErrorType.ATTRIBUTE_UNPARSABLE);
			}

		} else {

			subscription.addError(objectName, ExtensionErrorType.ATTRIBUTE_UNSUPPORTED_TYPE);
		}

		return null;
	}

	/**
	 * Reads the complex value of a nested MBean attribute into the subscription's measure.
	 */
	private static void readComplexAttributeToSubscription(ObjectName objectName, Object attributeValue, MBeanAttributeSubscriptionInstance subscription) throws InvocationTargetException, NoSuchMethodException,
			IllegalAccessException {

		// Each value the path yields is booked on its own, so an empty result books nothing and a
		// collection books every element.
		List<Object> values = readComplexAttribute(attributeValue, subscription.getAttributePath());

		for (Object value : values) {

			readSimpleAttributeToSubscription(objectName, value, subscription);
		}
	}

	/**
	 * The core logic of complex attribute handling.
	 */
	public static List<Object> readComplexAttribute(Object attributeValue, AttributePath attributePath) throws SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// Two lists are swapped on each path element, and the values produced by one element
		// become the inputs of the next. For example, if the first element's method returns an
		// array of 3 and has no index, the second element's method is called on all 3 entries.
		List<Object> currentResult = new ArrayList<Object>();
		List<Object> currentInput = new ArrayList<Object>();
		currentResult.add(attributeValue);

		for (AttributePathElement pathElement : attributePath.getPathElements()) {

			List<Object> swap = currentResult;
			currentResult = currentInput;
			currentInput = swap;
			currentResult.clear();

			for (Object inputObject : currentInput) {

				// The method is looked up on each input's runtime class. If any input lacks it,
				// the whole path fails with NoSuchMethodException, which read catches and logs.
				Method attributeMethod = pathElement.findMethod(inputObject.getClass());

				if (attributeMethod == null) {
					// if we could not find the method, we have to give up on this
					// element completely
					throw new NoSuchMethodException(pathElement.getMemberName());
				}

				MakeAccessible.makeAccessible(attributeMethod);
				Object resultObject = attributeMethod.invoke(inputObject, pathElement.getArguments());

				// Null results are dropped, so the result can shrink to an empty list.
				if (resultObject == null) {
					// if the method returned null, we ignore it
					continue;
				}

				if (resultObject.getClass().isArray()) {
					final int arrayLength = Array.getLength(resultObject);
					final int index = getIndex(pathElement);
					// An index beyond the array's length yields nothing for this input; -1 selects
					// every element.
					if (index != -1) {
						if (index < arrayLength) {
							currentResult.add(Array.get(resultObject, index));
						}
					} else {
						// read all indices
						for (int i = 0; i < arrayLength; i++) {
							currentResult.add(Array.get(resultObject, i));
						}
					}
				} else if (resultObject instanceof Map<?, ?>) {

					final Map<?, ?> resultMap = (Map<?, ?>) resultObject;
					final Object arrayOrMapKey = pathElement.getArrayOrMapKey();
					// Only a String key selects a single entry, whose value may be null. Any other
					// key, including none, takes all of the map's values.
					if (arrayOrMapKey instanceof String) {
						currentResult.add(resultMap.get(arrayOrMapKey));
					} else {
						currentResult.addAll(resultMap.values());
					}
				} else {
					// Lists are indexed the same way as arrays, and any other object is passed on
					// unchanged.
					if (resultObject instanceof List<?>) {
						final List<?> resultList = (List<?>) resultObject;
						final int index = getIndex(pathElement);
						if (index != -1) {
							if (index < resultList.size()) {
								currentResult.add(resultList.get(index));
							}
						} else {
							// read all indices
							currentResult.addAll(resultList);
						}

					} else {
						currentResult.add(resultObject);
					}
				}
			}
		}

		return currentResult;
	}

	/**
	 * Returns the Integer key as the index, or -1, meaning all elements, when there is no key or
	 * the key is not an Integer. A non-Integer key is also logged when debugging is on.
	 */
	private static int getIndex(AttributePathElement pathElement) {
		final Object arrayOrMapKey = pathElement.getArrayOrMapKey();
		if (arrayOrMapKey != null) {
			if (arrayOrMapKey instanceof Integer) {
				return (Integer) arrayOrMapKey;
			} else if (DebugFlags.debugMetricsJava) {
				Logger.logDebug("metrics   ", "Value of [" + arrayOrMapKey + "] of JMX attribute path element " + pathElement + " must be of type integer");
			}
		}
		
		return -1;
	}
}

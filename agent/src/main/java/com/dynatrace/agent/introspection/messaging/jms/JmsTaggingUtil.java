/*
 * Carries trace links across JMS messages by reflection, so it works with any vendor's message
 * class. On send, insertLinkIntoMessage gets an async link string from the trace tag and stores it
 * as a message object property. On receive, ensureSubPathWithUplinkIsStartedFromMessage reads that
 * property and starts a subpath linked to it. If the property is absent and the message belongs to
 * the MQ vendor support, a custom link is built instead from the queue manager, destination,
 * message ID and correlation ID. A failed property write is retried once after the message's
 * properties are rebuilt without the link property.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.mqseries.MqSeriesTaggingUtil;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public final class JmsTaggingUtil {

	/**
	 * Property name under which the link string travels inside the message.
	 */
	private static final String LINK_PROPERTY_NAME = "dtdTraceTagInfo";
	private static final String AQ_ADT_MESSAGE = "AQjmsAdtMessage";

	/**
	 * Taken once, at class initialization, from the JmsSensor singleton and shared by every
	 * reflective call in this class.
	 */
	private static final ReflectiveInvoker reflectiveInvoker = JmsSensor.get().getReflectiveInvoker();
	
	/**
	 * Tagging is enabled by default
	 */
	public static boolean isTagging() {
		// Tagging is on if the configuration enables it or the debug flag forces it.
		return JmsSensor.get().getConfig().enableTagging || DebugFlags.debugEnableJmsTaggingJava;
	}
	
	/**
	 * Returns false for a null message. Otherwise it returns whatever the trace tag reports for
	 * starting the subpath.
	 */
	public static boolean ensureSubPathWithUplinkIsStartedFromMessage(final TraceTag traceTag, final int strID, final Object message) {
		if (message == null) {
			if(DebugFlags.debugJMSIntrospectionJava) {
				Logger.logDebug("jms       ", Logger.Padding.ABORT, "messageProperties == null");
			}
			return false;
		}
		
		Links.CustomLink link = null;
		String linkString = getLinkFromMessage(message);

		if(DebugFlags.debugJMSIntrospectionJava) {
			if(linkString != null) {
				Logger.logDebug("jms       ", Logger.Padding.SUCCESS, "Found link " + linkString);
			} else {
				Logger.logDebug("jms       ", Logger.Padding.ABORT, "No link found");
			}
		}

		// A link string found in the message takes precedence, and no custom link is built in that
		// case.
		if(linkString != null) {
			if(!traceTag.ensureSubPathWithUplinkIsStarted(JmsSensor.get(), strID, linkString)) {
				return false;
			}

			return true;
		}
		
		// Without a link string, the custom link is used. It can be null; that null is still
		// handed to the trace tag, which decides the result.
		final MessagingConsumerState messagingConsumerState = JmsSensor.getConsumerState(traceTag);
		link = createCustomLink(messagingConsumerState, message);
		if(DebugFlags.debugJMSIntrospectionJava) {
			if (link != null) {
				Logger.logDebug("jms       ", Logger.Padding.INFO, "created custom link " + Arrays.toString(link.getBytes()));
			}
		}
		
		if(!traceTag.ensureSubPathWithUplinkIsStarted(JmsSensor.get(), strID, link)) {
			return false;
		}
		
		return true;
	}
    
    private static Links.CustomLink createCustomLink(final MessagingConsumerState messagingConsumerState, final Object message) {
        // A custom link needs MQ tagging enabled and a message whose class resolves to
        // mqJmsSupport. Anything else yields null.
        if (!MqSeriesTaggingUtil.isTagging()) {
            if(DebugFlags.debugMqSeriesIntrospectionJava) {
            	Logger.logDebug("jms       ", Logger.Padding.ABORT, "no need for custom link as tagging for IBM MQ is disabled.");
            }
            return null;
        }
        
        if (JmsVendorSupport.getVendorSupport(message) != JmsVendorSupport.mqJmsSupport) {
        	if(DebugFlags.debugMqSeriesIntrospectionJava) {
        		Logger.logDebugF("jms       ", Logger.Padding.ABORT, "custom link is only created for IBM MQ, %s found.", JmsVendorSupport.getVendorSupport(message).getVendorName());
        	}
            return null;
        }
        
        final String destinationName = messagingConsumerState.getDestinationName();
        final String queueManagerName = findQueueManagerName(messagingConsumerState, message);        
        // Null names are only logged and do not stop the attempt; createCustomTag receives them as
        // they are and may return null.
        if ((destinationName == null || queueManagerName == null) && DebugFlags.debugMqSeriesIntrospectionJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "ensure both are not null: destinationName=%s, queueManagerName=%s ", destinationName, queueManagerName);
        }
        
        ReflectiveInvoker reflection = JmsSensor.get().getReflectiveInvoker();
        final String msgIdStr = reflection.invokeGetter(String.class, message, "getJMSMessageID");
        // The message ID is read as a string and converted to bytes. The correlation ID is read
        // directly as bytes.
        final byte[] msgId = MqSeriesTaggingUtil.convertMsgIdToByteArray(msgIdStr);
        final byte[] msgCorrelId = reflection.invokeGetter(byte[].class, message, "getJMSCorrelationIDAsBytes");
        
        final byte[] customTag = MqSeriesTaggingUtil.createCustomTag(queueManagerName, destinationName, msgId, msgCorrelId);
        if (customTag != null) {
            if (DebugFlags.debugMqSeriesIntrospectionJava) {
                Logger.logDebug("jms       ", Logger.Padding.SUCCESS, "created custom tag: " +  HexUtil.bytesToHexString(customTag));
            }
            
            return Links.createCustom(CorrelationInterface.CustomLinkType.IBM_MQ, customTag);
        }
        
        if (DebugFlags.debugMqSeriesIntrospectionJava) {
            Logger.logDebug("jms       ", Logger.Padding.ABORT, "could not create custom tag");
        }
        
        return null;
    }
    
    /**
     * Prefers the queue manager name recorded in the consumer state and falls back to extracting
     * it from the message itself.
     */
    private static String findQueueManagerName(final MessagingConsumerState messagingConsumerState, final Object message) {
    	String queueManagerName = messagingConsumerState.getMqQueueManagerName();
    	if(queueManagerName == null) {
    		queueManagerName = JmsVendorSupport.mqJmsSupport.extractQueueManagerNameFromMessage(message);
    	}
    	
        return queueManagerName;
    }

	public static boolean hasLink(final Object message) {
		return getLinkFromMessage(message) != null;
	}

	/**
	 * Any non-null property value is turned into its toString form, so a non-String value still
	 * counts as a link.
	 */
	public static String getLinkFromMessage(Object message) {
		final Object linkObj = getObjectPropertyFromMessage(message, LINK_PROPERTY_NAME);
		return (linkObj != null) ? linkObj.toString() : null;
	}
	
	/**
	 * Returns the link that was written, or null when the message is null or the trace tag
	 * produced no link. The return value does not show whether the property write succeeded.
	 */
	public static String insertLinkIntoMessage(final Object message, final TraceTag traceTag) {
		if(message == null) {
			return null;
		}
		
		final String link = traceTag.insertAsyncLinkAndGetString(SensorConstants.SENSOR_ID_JMS);
		if (link == null) {
			return null;
		}
		
		addObjectPropertyToMessage(message, LINK_PROPERTY_NAME, link);
		return link;
	}

	public static Object getObjectPropertyFromMessage(final Object message, final String propertyName) {
		if(message == null) {
			return null;
		}

		// The accessor is looked up on every call against the message's runtime class.
		final MethodAccessorInterface<Object> getObjectProperty = reflectiveInvoker.getMethod(Object.class, message, "getObjectProperty", String.class);
		return getObjectProperty.invoke(propertyName);
	}

	/**
	 * Attaches a custom tag as an object property to the message
	 * @param message message to add property to
	 * @param propertyName property name to set
	 * @param value property value to set
	 */
	private static void addObjectPropertyToMessage(final Object message, final String propertyName, final String value) {
		if(message == null) {
			return;
		}
		
		// Messages whose class name contains the AQ ADT marker are skipped and never receive the
		// link property.
		if(message.getClass().getName().indexOf(AQ_ADT_MESSAGE) > -1) {
			if(DebugFlags.debugJMSIntrospectionJava) {
				Logger.logDebugF("jms       ", Logger.Padding.INFO, "Ignoring setObjectProperty %s:%s for '%s'", propertyName, value, message.getClass().getName());
			}
			return;
		}
		
		final MethodAccessorInterface<Void> setObjectPropertyAccessor = reflectiveInvoker.getMethod(Void.class, message, "setObjectProperty", String.class, Object.class);
		// Message classes without a setObjectProperty method are left untouched.
		if(setObjectPropertyAccessor.exists()) {
			invokeSetStringProperty(setObjectPropertyAccessor, message, propertyName, value);
		}
	}

	/**
	 * Removes an object property from a message
	 * @param message the message to remove property from
	 * @param propertyName the name of the property to remove
	 */
	private static void removeObjectPropertyFromMessage(final Object message, final String propertyName) {
		// Rebuilds the message's properties without the named one. The message must offer all four
		// accessors; otherwise nothing happens.
		if(message == null) {
			return;
		}
		
		final MethodAccessorInterface<Object> getObjectPropertyAccessor = reflectiveInvoker.getMethod(Object.class, message, "getObjectProperty", String.class);
		final MethodAccessorInterface<Void> setObjectPropertyAccessor = reflectiveInvoker.getMethod(Void.class, message, "setObjectProperty", String.class, Object.class);
		final MethodAccessorInterface<Enumeration> getPropertyNamesAccessor = reflectiveInvoker.getMethod(Enumeration.class, message, "getPropertyNames");
		final MethodAccessorInterface<Void> clearPropertiesAccessor = reflectiveInvoker.getMethod(Void.class, message, "clearProperties");
		if(!getObjectPropertyAccessor.exists() || !setObjectPropertyAccessor.exists() || !getPropertyNamesAccessor.exists() || !clearPropertiesAccessor.exists()) {
			return;
		}
		
		// Every other property is copied first, because clearProperties removes all of them.
		// Values are read through getObjectProperty so their types are kept.
		final Enumeration propertyNames = getPropertyNamesAccessor.invoke();
		// TreeMap orders by name, so properties are written back alphabetically, not in their
		// original order. For example, z then a comes back as a then z.
		final Map<String, Object> messageproperties = new TreeMap<String, Object>();
		if (propertyNames != null) {
			while (propertyNames.hasMoreElements()) {
				final String name = (String) propertyNames.nextElement();
				if (propertyName.equals(name)) {
					// skip property we want to delete
					continue;
				}
				messageproperties.put(name, getObjectPropertyAccessor.invoke(name));
			}
		}
		
		// Under the JMS standard, clearProperties also makes a received message's properties
		// writable again. That is what lets the retry in invokeSetStringProperty succeed.
		clearPropertiesAccessor.invoke();
		
		for (Map.Entry<String, Object> entry : messageproperties.entrySet()) {
			// A property that cannot be restored is only logged and is lost from the message.
			boolean success = setObjectPropertyAccessor.invokeVoid(entry.getKey(), entry.getValue());
			if (!success && DebugFlags.debugJMSIntrospectionJava) {
				Logger.logDebugF("jms       ", Logger.Padding.INFO, "failed to set %s to %s for %s", entry.getKey(), entry.getValue(), Reflection.getObjectId(message));
			}
		}
	}
	
	private static boolean invokeSetStringProperty(final MethodAccessorInterface<Void> setStringPropertyAccessor, final Object message, final String propertyName, final String value) {
		// The first attempt writes the property directly. On failure, the link property is removed
		// and the write is tried exactly once more.
		boolean success = setStringPropertyAccessor.invokeVoid(propertyName, value);
		
		if(!success) {
			// try to remove the property from the message and try again
			removeObjectPropertyFromMessage(message, LINK_PROPERTY_NAME);
			success = setStringPropertyAccessor.invokeVoid(propertyName, value);
		}
		
		if(DebugFlags.debugJMSIntrospectionJava) {
			final String id = Reflection.getObjectId(message);
			if (success) {
				Logger.logDebugF("jms       ", Logger.Padding.SUCCESS, "set %s to %s for %s", propertyName, value, id);
            } else {
            	Logger.logDebugF("jms       ", Logger.Padding.ABORT, "failed to set %s to %s for %s", propertyName, value, id);
            }
		}
		
		return success;
	}
}

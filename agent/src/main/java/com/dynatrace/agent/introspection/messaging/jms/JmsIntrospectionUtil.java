/*
 * Static helpers that inspect JMS messages, producers, consumers and destinations by reflection to
 * work out message type, text content, size, destination name and temporariness, connection
 * details and provider name. Message type comes from matching implemented interface names against
 * both the javax and jakarta JMS types, and content and size are read through getters called on
 * the shared invoker. Destination, connection and provider lookups first ask JmsVendorSupport for
 * a JmsSupport matching the object and fall back to generic reflection or null when none matches.
 * Two pieces of static state are shared by all calls: a per-class cache of temporary-destination
 * answers guarded by its own monitor, and a lazily set flag that, once true, makes
 * com.sun.messaging messages report no destination.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingLogUtil;
import com.dynatrace.agent.introspection.messaging.jms.support.JmsSupport;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakIdentityHashMap;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.util.Set;

public final class JmsIntrospectionUtil {

	/**
	 * Reflective invoker taken from the JMS sensor when the class initialises; every getter call
	 * in this class goes through it, so how a missing method or a failing call turns into a return
	 * value is decided there.
	 */
	private static final ReflectiveInvoker INVOKER = JmsSensor.get().getReflectiveInvoker();
	/**
	 * Caches, per destination class object, whether that class implements a temporary queue or
	 * temporary topic interface; every read and write is synchronized on the map itself.
	 */
	private static final WeakIdentityHashMap<Class<?>, Boolean> KNOWN_TEMPORARY_DESTINATIONS = new WeakIdentityHashMap<>();
	/**
	 * Tri-state: null until a GlassFish destination has been inspected, then fixed at true or
	 * false; true makes getJMSDestinationGlassFish return null without calling the getter.
	 */
	private static Boolean isGlassFishLowerThanV3 = null;
	
	/**
	 * Returns the text body only for text messages; any other type, or a text message whose
	 * getText yields null, falls back to the message's toString().
	 */
	public static String getJMSMessageContent(Object msg, byte messageType) {
		// 5 = text message
		if (messageType == Constants.JMS_MESSAGE_TEXT) {
			String contentObj = INVOKER.invokeGetter(String.class, msg, "getText");
			if (contentObj != null) {
				return contentObj;
			}
		}
		return msg.toString();
	}

	/**
	 * Returns the String length for text messages (0 when the text is null), the reported body
	 * length for bytes messages, and -1 for every other type, so -1 means the size was not
	 * determined rather than an empty body.
	 */
	public static long getJMSMessageSize(Object message, int messageType) {
		long result;
		// 5 = text message, 4 = bytes message
		if (messageType == Constants.JMS_MESSAGE_TEXT) {
			String text = INVOKER.<String>invokeGetter(String.class, message, "getText");
			result = text == null ? 0 : text.length();
		} else if (messageType == Constants.JMS_MESSAGE_BYTES) {
			// The getter is asked for the primitive long type but the result is a Long, so a
			// null result would throw on unboxing.
			result = INVOKER.<Long>invokeGetter(long.class, message, "getBodyLength");
		} else {
			result = -1;
		}

		if (DebugFlags.debugJMSIntrospectionJava) {
			Logger.logDebugF("jms       ", Logger.Padding.INFO, "messageSize %d", result);
		}

		return result;
	}

	/**
	 * Walks every interface the message class implements and returns the code of the first JMS
	 * message interface it meets, accepting both javax and jakarta names. Order follows the set
	 * returned by Reflection.getAllInterfaces, so a class that exposes both TextMessage and the
	 * base Message interface gets whichever is visited first; when nothing matches, a warning is
	 * logged and the invalid code returned.
	 */
	public static byte getJMSMessageType(Object msg) {
		Set<Class<?>> supers = Reflection.getAllInterfaces(msg.getClass());

		for (Class<?> claz : supers) {
			String className = claz.getName();
			if (className.equals("javax.jms.TextMessage") || className.equals("jakarta.jms.TextMessage")) {
				return Constants.JMS_MESSAGE_TEXT;
			} else if (className.equals("javax.jms.MapMessage") || className.equals("jakarta.jms.MapMessage")) {
				return Constants.JMS_MESSAGE_MAP;
			} else if (className.equals("javax.jms.ObjectMessage") || className.equals("jakarta.jms.ObjectMessage")) {
				return Constants.JMS_MESSAGE_OBJECT;
			} else if (className.equals("javax.jms.StreamMessage") || className.equals("jakarta.jms.StreamMessage")) {
				return Constants.JMS_MESSAGE_STREAM;
			} else if (className.equals("javax.jms.BytesMessage") || className.equals("jakarta.jms.BytesMessage")) {
				return Constants.JMS_MESSAGE_BYTES;
			} else if (className.equals("javax.jms.Message") || className.equals("jakarta.jms.Message")) {
				return Constants.JMS_MESSAGE;
			}
		}

		if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
			Logger.log(Logger.LogLevel.WARNING, "jms       ", "invalid JMSMessageType: " + msg.toString());
		}

		return Constants.JMS_MESSAGE_INVALID;
	}

	/**
	 * Answers from the per-class cache when it can, otherwise checks the interfaces and stores the
	 * answer; a null destination gives false and is never cached.
	 */
	public static boolean isTemporaryDestination(Object destination) {
		if (destination == null) {
			return false;
		}

		final Class<? extends Object> destinationClass = destination.getClass();
		Boolean isKnownTemporary;

		// The lock is released between lookup and store, so two threads may both compute the
		// answer for a new class; both derive it from the same class, so the second put stores an
		// equal value.
		synchronized (KNOWN_TEMPORARY_DESTINATIONS) {
			isKnownTemporary = KNOWN_TEMPORARY_DESTINATIONS.get(destinationClass);
		}

		// known destination class?
		if (isKnownTemporary != null) {
			if (DebugFlags.debugJMSIntrospectionJava) {
				Logger.logDebugF("jms       ", "    Class %s from known destinations: isTemporaryDestination=%b", destinationClass.getName(), isKnownTemporary.booleanValue());
			}
			return isKnownTemporary.booleanValue();
		}

		// else generic detection
		boolean implementsTemporaryQueueOrTopic = implementsAnyTemporaryDestinationInterface(destinationClass);

		synchronized (KNOWN_TEMPORARY_DESTINATIONS) {
			KNOWN_TEMPORARY_DESTINATIONS.put(destinationClass, implementsTemporaryQueueOrTopic);
		}

		if (DebugFlags.debugJMSIntrospectionJava) {
			Logger.logDebugF("jms       ", "    Class %s isTemporaryDestination==%b", destinationClass.getName(), implementsTemporaryQueueOrTopic);
		}

		return implementsTemporaryQueueOrTopic;
	}

	/**
	 * Checks the temporary-queue interface names first and the temporary-topic names only when no
	 * queue interface is found; returns true as soon as either list yields an implemented
	 * interface.
	 */
	private static boolean implementsAnyTemporaryDestinationInterface(final Class<? extends Object> destinationClass) {
		Class<?> temporaryQueueClass = ClassUtils.findFirstImplementedInterface(
				destinationClass,
				MessagingJmsConstants.TEMPORARY_QUEUE_CLASS_NAMES);

		if (temporaryQueueClass != null) {
			if (DebugFlags.debugJMSIntrospectionJava) {
				Logger.logDebugF("jms       ", "    Class %s implements interface %s --> isTemporaryDestination==true",
						destinationClass.getName(),
						temporaryQueueClass.getName());
			}
			return true;
		} else {
		    Class<?> temporaryTopicClass = ClassUtils.findFirstImplementedInterface(
		    		destinationClass,
		            MessagingJmsConstants.TEMPORARY_TOPIC_CLASS_NAMES);

		    if (temporaryTopicClass != null) {
		    	if (DebugFlags.debugJMSIntrospectionJava) {
		    		Logger.logDebugF("jms       ", "    Class %s implements interface %s --> isTemporaryDestination==true",
		    				destinationClass.getName(),
		            		temporaryTopicClass.getName());
		    	}
		    	return true;
		    }
		    return false;
		}
	}

	/**
	 * Returns UNAVAILABLE for a null destination or when a LinkageError occurs, such as a JMS
	 * class that cannot be loaded or linked. Otherwise name and type come from the vendor
	 * JmsSupport matched to the destination, which also decides temporariness; with no vendor
	 * match the generic extractor supplies name and type and isTemporaryDestination decides
	 * temporariness.
	 */
	public static MessagingDestinationData getJMSDestinationNameFromDestination(Object destination) {
		if (DebugFlags.debugJMSIntrospectionVerboseJava) {
			Logger.logDebug("jms       ", Logger.Padding.INFO, "Enter JmsIntrospectionUtil#getJMSDestinationNameFromDestination");
			Logger.logDebugF("jms       ", Logger.Padding.INFO, "    destinationFieldValue: %s", Reflection.getObjectId(destination));
		}

		MessagingDestinationData result = MessagingDestinationData.UNAVAILABLE;

		if (destination != null) {

			final Class<? extends Object> destinationClass = destination.getClass();

			try {
				final JmsSupport support = JmsVendorSupport.getVendorSupportByDestination(destination);
				if (support != null) {

					final JmsSupport.DestinationInfo info = support.extractDestinationInfo(destination);
					result = new MessagingDestinationData(
							info.getName(),
							info.getType(),
							support.isTemporaryDestination(destination, info.getName()));
				} else {
					// generic fallback
					if (DebugFlags.debugJMSIntrospectionVerboseJava) {
						Logger.logDebugF("jms       ", "    no vendor support for destination class \"%s\" found", destinationClass.getName());
					}

					final JmsSupport.DestinationInfo info = JmsSupport.extractDestinationInfoGeneric(destination);
					result = new MessagingDestinationData(
							info.getName(),
							info.getType(),
							isTemporaryDestination(destination));
				}
			} catch (LinkageError le) {
				// Only LinkageError is caught here; other exceptions from vendor support or the
				// generic extractor propagate to the caller.
				MessagingLogUtil.logException(le, "queue/topic");
				result = MessagingDestinationData.UNAVAILABLE;
			}
		}

		if (DebugFlags.debugJMSIntrospectionJava) {
			Logger.logDebugF(  "jms       ",
					"    destinationName: %s, destinationType: %s, temporary: %b",
					result.getDestinationName(),
					result.getDestinationType(),
					result.isTemporary()
			);

			if (DebugFlags.debugJMSIntrospectionVerboseJava) {
				Logger.logDebugF(  "jms       ", "        Destination %s is temporary: %b",
						Reflection.getObjectId(destination),
						result.isTemporary()
				);
				Logger.logDebug("jms       ", Logger.Padding.INFO, "Exit JmsIntrospectionUtil#getJMSDestinationNameFromDestination");
			}
		}

		return result;
	}

	/**
	 * Returns the producer's connection info from the matching vendor support through its caching
	 * variant, or null when no vendor matches; writeMessageSerialNo is used only in debug log
	 * lines.
	 */
	public static ConnectionInfo extractConnectionInfoFromProducer(Object messageProducer, int writeMessageSerialNo) {
		final String producerClassName = messageProducer.getClass().getName();
		if (DebugFlags.debugJMSIntrospectionJava) {
			Logger.logDebugF("jms       ", Logger.Padding.INFO, "extract destination hostname from '%s' %d", producerClassName, writeMessageSerialNo);
		}
		final JmsSupport support = JmsVendorSupport.getVendorSupportByProducer(messageProducer);
		if (support != null) {
			return support.extractConnectionInfoFromMessageProducerWithCaching(messageProducer);
		}

		if (DebugFlags.debugJMSIntrospectionJava) {
			Logger.logDebugF("jms       ", Logger.Padding.INFO, "extract destination hostname from '%s' %d not supported!", producerClassName, writeMessageSerialNo);
		}
		return null;
	}

    /**
     * The provider name comes only from the vendor support matched by the producer; null means the
     * producer was not recognised.
     */
    public static String extractJmsProviderNameFromProducer(Object producer) {
        final String producerClassName = producer.getClass().getName();

        final JmsSupport support = JmsVendorSupport.getVendorSupportByProducer(producer);
        if (support != null) {
            return support.getVendorName();
        }
        if (DebugFlags.debugJMSIntrospectionJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "unknown producer class '%s'", producerClassName);
        }
        return null;
    }

	/**
	 * Reads the destination from the message, with the GlassFish special case in
	 * getJMSDestination, and resolves it; a message without a destination yields UNAVAILABLE and
	 * skips the debug logging of getJMSDestinationNameFromDestination.
	 */
	public static MessagingDestinationData getJMSDestinationNameFromMessage(Object message) {
		// get message destination
		Object destination = getJMSDestination(message);
		if (destination == null) {
			// no destination found
			return MessagingDestinationData.UNAVAILABLE;
		}

		return getJMSDestinationNameFromDestination(destination);
	}

	private static Object getJMSDestination(Object message) {

		final String className = message.getClass().getName();
		// Messages whose class name starts with com.sun.messaging. take the GlassFish path, which
		// can suppress the destination; every other class gets a plain getJMSDestination call.
		if (className.startsWith("com.sun.messaging.")) {
			// hack for GlassFish message
			return getJMSDestinationGlassFish(message);
		}

		return INVOKER.invokeGetter(Object.class, message, "getJMSDestination");
	}

	private static Object getJMSDestinationGlassFish(Object message) {

		// Once the flag is true, no getter is called for any later GlassFish message.
		if (isGlassFishLowerThanV3 != null && isGlassFishLowerThanV3) {
			// GlassFish older than v3: no destination is reported
			return null;
		}
		final Object destination = INVOKER.invokeGetter(Object.class, message, "getJMSDestination");

		// The flag is set from the first non-null destination seen and never evaluated again; null
		// destinations leave it unset so a later message can set it. The destination fetched on
		// that same call is still returned even if the flag turns true.
		if (isGlassFishLowerThanV3 == null && destination != null) {
			isGlassFishLowerThanV3 = isGlassFishLowerThanV3(destination);
		}

		return destination;
	}

    /**
     * True only when the destination's direct superclass is named
     * com.sun.messaging.AdministeredObject and a non-caching reflector finds no
     * cachedConfigurationMap field on it; any other superclass counts as not lower than v3.
     */
    private static boolean isGlassFishLowerThanV3(Object destination) {
        final Class<?> superclass = destination.getClass().getSuperclass();
        return
                superclass.getName().equals("com.sun.messaging.AdministeredObject") &&
                        ReflectorSuppliers.nonCaching().get().getField(superclass, "cachedConfigurationMap") == null;
    }

    /**
     * Prefers the producer's own getDestination and asks the vendor support only when that yields
     * null; a destination that is still null flows on to getJMSDestinationNameFromDestination,
     * which turns it into UNAVAILABLE.
     */
    public static MessagingDestinationData getJMSDestinationNameFromMessageProducer(Object messageProducer) {
		Object destination = INVOKER.invokeGetter(Object.class, messageProducer, "getDestination");
		
		if (destination == null) {
			final String className = messageProducer.getClass().getName();
			final JmsSupport support = JmsVendorSupport.getVendorSupportByProducer(messageProducer);
			if (support != null) {
				destination = support.extractDestinationFromMessageProducer(messageProducer);
			} else if (DebugFlags.debugJMSIntrospectionJava) {
				Logger.logDebugF("jms       ", "invalid producer class: " + className);
			}
		}
		return getJMSDestinationNameFromDestination(destination);
	}

	/**
	 * A null message returns null at once, even when a consumer is given. Otherwise consumer-based
	 * vendor support is tried first with caching, then message-based support, which also receives
	 * the possibly null consumer; with neither, null is returned after optional debug logging of
	 * the class names.
	 */
	public static ConnectionInfo extractIpContainerAtConsumerSide(Object messageConsumer, Object message) {
		if (message == null) {
			// no message available
			return null;
		}

		final Class<? extends Object> msgClass = message.getClass();
		final String className = msgClass.getName();

		final JmsSupport support = messageConsumer != null ? JmsVendorSupport.getVendorSupportByConsumer(messageConsumer) : null;
		if (support != null) {
			return support.extractConnectionInfoFromMessageConsumerWithCaching(messageConsumer);
		}

		final JmsSupport messageSupport = JmsVendorSupport.getVendorSupportByMessage(message);
		if (messageSupport != null) {
			return messageSupport.extractConnectionInfoFromMessage(messageConsumer, message);
		}

		// => unknown vendor
		final String receiverClassName = messageConsumer != null ? messageConsumer.getClass().getName() : "null";
		if (DebugFlags.debugJMSIntrospectionJava) {
			Logger.logDebugF("jms       ", "unknown consumer class " + receiverClassName + " + message class " + className);
		}

		if (DebugFlags.debugJMSIntrospectionJava && (messageConsumer != null)) {
			final Class<?> receiverClass = messageConsumer.getClass();
			final Class<?> receiverSuperClass = receiverClass.getSuperclass();

			Logger.logDebugF("jms       ", Logger.Padding.INFO, "receiver class name: %s", receiverClass.getName());
			if (receiverSuperClass != null) {
				Logger.logDebugF("jms       ", Logger.Padding.INFO, "super class: %s", receiverSuperClass.getName());
			}
		}

		return null;
	}

	/**
	 * Tries the consumer, then the message, then the destination read from the message, and
	 * returns the first non-null provider name; the destination step is skipped for a null message
	 * because getJMSDestination dereferences it.
	 */
	public static String extractJmsProviderName(Object messageConsumer, Object message) {
		String vendorName;

		vendorName = extractJmsProviderNameFromConsumer(messageConsumer);
		if (vendorName != null) {
			return vendorName;
		}

		vendorName = extractJmsProviderNameFromMessage(message);
		if (vendorName != null) {
			return vendorName;
		}

		return (message == null ? null : extractJmsProviderNameFromDestination(getJMSDestination(message)));
	}

    /**
     * A null consumer gives null before any vendor lookup.
     */
    static String extractJmsProviderNameFromConsumer(Object messageConsumer) {
        if (messageConsumer == null) {
            return null;
        }

        final JmsSupport support = JmsVendorSupport.getVendorSupportByConsumer(messageConsumer);
        if (support != null) {
            return support.getVendorName();
        }

        if (DebugFlags.debugJMSIntrospectionJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "unknown consumer class '%s'", messageConsumer.getClass().getName());
        }
        return null;
    }

    static String extractJmsProviderNameFromMessage(Object message) {
        if (message == null) {
            return null;
        }

        final JmsSupport support = JmsVendorSupport.getVendorSupportByMessage(message);
        if (support != null) {
            return support.getVendorName();
        }

        // The debug line adds the direct superclass name when the message class has one.
        if (DebugFlags.debugJMSIntrospectionJava) {
            final String className = message.getClass().getName();
            String superClassName = (message.getClass().getSuperclass() != null)
                    ? message.getClass().getSuperclass().getName() : null;

            if (superClassName != null) {
                Logger.logDebugF("jms       ", "    unknown message class '%s' (super '%s')", className, superClassName);
            } else {
                Logger.logDebugF("jms       ", Logger.Padding.INFO, "unknown message class '%s'", className);
            }
        }
        return null;
    }

    /**
     * A null destination gives null; otherwise the name comes from the vendor support matched to
     * the destination.
     */
    static String extractJmsProviderNameFromDestination(Object destination) {
        if (destination == null) {
            return null;
        }

        final JmsSupport support = JmsVendorSupport.getVendorSupportByDestination(destination);
        if (support != null) {
            return support.getVendorName();
        }

        if (DebugFlags.debugJMSIntrospectionJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "unknown destination class '%s'", destination.getClass().getName());
        }
        return null;
    }
}

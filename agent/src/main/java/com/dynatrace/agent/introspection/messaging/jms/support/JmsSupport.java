package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.VendorIds;
import com.dynatrace.agent.introspection.messaging.jms.JmsIntrospectionUtil;
import com.dynatrace.agent.introspection.messaging.jms.MessagingJmsConstants;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakIdentityHashMap;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Abstract base class for JMS vendor support implementations. Each concrete vendor implements the abstract methods to extract
 * connection or destination information from the respective vendor's data types.
 * <p>
 * To guard against malfunctions of particular JMS vendor during reflective access to vendor internal data structures, this abstract
 * base class provides convenience methods to wrap reflective access together with error handling and debug logging support. There is one
 * variation of wrapped reflection call per variant (field, method, property) that is needed:
 * <ul>
 *   <li>getFieldWithLogging</li>
 *   <li>getFieldValueWithLogging</li>
 *   <li>getNotNullFieldValueWithLogging</li>
 *   <li>getMethodWithLogging</li>
 *   <li>getPropertyValueWithLogging</li>
 *   <li>getNotNullPropertyValueWithLogging</li>
 * </ul>
 */
public abstract class JmsSupport {

	protected final Sensor messagingSensor;
	protected final ReflectiveInvoker reflectiveInvoker;

	/**
	 * Cache of connection information per producer/consumer object.
	 */
	private final WeakIdentityHashMap<Object, ConnectionInfo> connectionInfoCache;

	/**
	 * Creates a new support implementation.
	 * 
	 * @param messagingSensor Sensor instance.
	 */
	protected JmsSupport(Sensor messagingSensor) {
		this.messagingSensor = messagingSensor;
		connectionInfoCache = new WeakIdentityHashMap<Object, ConnectionInfo>();
		this.reflectiveInvoker = messagingSensor.getReflectiveInvoker();
	}

	/**
	 * Gets the vendor/provider name as returned to backend.
	 * 
	 * @return The vendor name.
	 */
	public abstract String getVendorName();

	/**
	 * Extracts and returns connection information for the supplied {@link javax.jms.MessageProducer}.
	 * 
	 * @param producer The message producer object.
	 * @return The connection information.
	 */
	public abstract ConnectionInfo extractConnectionInfoFromMessageProducer(Object producer);

	/**
	 * Extracts and returns connection information for the supplied {@link javax.jms.MessageConsumer}.
	 * 
	 * @param consumer The message consumer object.
	 * @return The connection information.
	 */
	public abstract ConnectionInfo extractConnectionInfoFromMessageConsumer(Object consumer);

	/**
	 * Extracts and returns connection information from the supplied {@link javax.jms.Message}.
	 * 
	 * @param message The message object.
	 * @return The connection information.
	 */
	public abstract ConnectionInfo extractConnectionInfoFromMessage(Object message, Object destination);

	/**
	 * Extract destination information from {@link javax.jms.MessageProducer}.
	 * 
	 * @param producer The message producer object.
	 * @return The extracted destination (may be an javax.jms.Destination object).
	 */
	public abstract Object extractDestinationFromMessageProducer(Object producer);
	
	/**
	 * Class value holding the reflection data to determine the name of the destination.
	 * The value is null if neither name getter exists, or if both exist but neither Queue nor Topic alone could be determined
	 * as destination class.
	 */
	private static final com.dynatrace.agent.util.classvalue.ClassValue<DestinationNameAccessor> queueOrTopicClassValue = new com.dynatrace.agent.util.classvalue.ClassValue<DestinationNameAccessor>() {
		@Override
		protected DestinationNameAccessor initialize(Class<?> cls) {
			// A fresh non-caching reflector is used because the result is already cached per class
			// by this ClassValue.
			Method queueNameGetterMethod = ReflectorSuppliers.nonCaching().get().getMethod(cls, "getQueueName");
			Method topicNameGetterMethod = ReflectorSuppliers.nonCaching().get().getMethod(cls, "getTopicName");
			// When a class has both getters, only its implemented JMS interface can tell which one
			// names it; if it implements both or neither, the result is null.
			if (queueNameGetterMethod != null && topicNameGetterMethod != null) {
				// found both, so we have to check if we have a queue or a topic impl
				Class<?> jmsQueueInterface = ClassUtils.findFirstImplementedInterface(cls, MessagingJmsConstants.QUEUE_CLASS_NAMES);
				Class<?> jmsTopicInterface = ClassUtils.findFirstImplementedInterface(cls, MessagingJmsConstants.TOPIC_CLASS_NAMES);
				final boolean containsQueue = jmsQueueInterface != null;
				final boolean containsTopic = jmsTopicInterface != null;

				if (containsQueue && !containsTopic) {
					return new DestinationNameAccessor(queueNameGetterMethod, "Queue");
				} else if (!containsQueue && containsTopic) {
					return new DestinationNameAccessor(topicNameGetterMethod, "Topic");
				}
			} else if (queueNameGetterMethod != null) {
				return new DestinationNameAccessor(queueNameGetterMethod, "Queue");
			} else if (topicNameGetterMethod != null) {
				return new DestinationNameAccessor(topicNameGetterMethod, "Topic");
			}
			// Null means extractDestinationInfoGeneric keeps name "unavailable" and empty type, so
			// the info is never valid.
			return null;
		}

	};

	/**
	 * Takes care of Destinations that may be of type queue or topic, and that have getQueueName and/or getTopicName
	 * methods. Computes and returns information about destination.
	 * 
	 * @param destination the destination object
	 * @return the DestinationInfo
	 */
	public static DestinationInfo extractDestinationInfoGeneric(Object destination) {
		String name = "unavailable";
		String type = "";
		// Throws NullPointerException on a null destination; callers must pass a non-null object.
		Class<?> destinationClass = destination.getClass();
		DestinationNameAccessor accessor = queueOrTopicClassValue.get(destinationClass);
		if (accessor != null) {
			type = accessor.type;
			// The cast assumes the getter returns a String; a non-String result would throw
			// ClassCastException. A null result keeps the name "unavailable".
			String cleanedName = cleanGenericJmsDestinationName((String) Reflection.invokeMethod(accessor.nameGetterMethod, destination));
			if (cleanedName != null) {
				name = cleanedName;
			}
		}
		return new DestinationInfo(name, type);
	}

	/**
	 * Extracts the referenced destination (if any) from a {@link javax.jms.MessageConsumer}.
	 * 
	 * @param consumer
	 *            the consumer object
	 */
	public static Object extractDestinationFromConsumerGeneric(Object consumer) {
		if (consumer == null) {
			return null;
		}
		// The "destination" field is tried before the "getDestination" method, so a field value
		// wins even when it is null.
		Field destinationFieldValue = destination.get(consumer.getClass());
		if (destinationFieldValue != null) {
			return Reflection.getField(destinationFieldValue, consumer);
		}
		Method getDestinationMethod = getDestination.get(consumer.getClass());
		if (getDestinationMethod != null) {
			return Reflection.invokeMethod(getDestinationMethod, consumer);
		}
		return null;
	}

	/**
	 * Class value holding reflection data to get field "destination" from classes.
	 */
	private static final FieldClassValue<Object> destination = new FieldClassValue<Object>("destination");

	/**
	 * Class value holding reflection data to get method "getDestination" from classes.
	 */
	private static final MethodClassValue<Object> getDestination = new MethodClassValue<Object>("getDestination");

	/**
	 * Extracts the referenced destination (if any) from a {@link javax.jms.MessageConsumer}.
	 * 
	 * @param consumer The message consumer object.
	 * @return The extracted destination (may be an javax.jms.Destination object).
	 */
	public Object extractDestinationFromMessageConsumer(Object consumer) {
		return extractDestinationFromConsumerGeneric(consumer);
	}
	
	/**
	 * Extracts the {@link DestinationInfo} for a {@link javax.jms.Destination} object. If the object is of a vendor type that JMS
	 * integration does not know how to resolve, a default {@link DestinationInfo} is returned.
	 * 
	 * @param destination The destination object.
	 * @return The destination information.
	 */
	public DestinationInfo extractDestinationInfo(Object destination) {
		return extractDestinationInfoGeneric(destination);
	}
	
	/**
	 * Determines whether the supplied destination is a temporary destination.
	 * 
	 * @param destination The destination object.
	 * @param name The name of the destination as previously extracted by
	 *        {@link #extractDestinationInfo(Object)}.
	 * @return True, if the destination is a temporary destination.
	 * @see #extractDestinationInfo(Object)
	 */
	public boolean isTemporaryDestination(Object destination, String name) {
		// The name argument is not used here; subclasses may override and use it.
		return JmsIntrospectionUtil.isTemporaryDestination(destination);

	}
	
	/**
	 * A producer's connection info is extracted once and then served from the identity cache until
	 * the producer is collected.
	 */
	public ConnectionInfo extractConnectionInfoFromMessageProducerWithCaching(Object producer) {
		ConnectionInfo connectionInfo = getCachedConnectionInfo(producer);

		// A null cached value is treated as a miss, so failed extractions are retried on every
		// call instead of being cached.
		if (connectionInfo != null) {
			return connectionInfo;
		}

		connectionInfo = extractConnectionInfoFromMessageProducer(producer);

		cacheConnectionInfo(producer, connectionInfo);

		return connectionInfo;
	}
	
	/**
	 * Same caching contract as the producer variant, keyed by consumer identity.
	 */
	public ConnectionInfo extractConnectionInfoFromMessageConsumerWithCaching(Object consumer) {
		ConnectionInfo connectionInfo = getCachedConnectionInfo(consumer);

		if (connectionInfo != null) {
			return connectionInfo;
		}

		connectionInfo = extractConnectionInfoFromMessageConsumer(consumer);

		cacheConnectionInfo(consumer, connectionInfo);

		return connectionInfo;
	}
	
	/**
	 * Creates a generic set of vendor ids: JMSMessageID, JMSCorrelationID and JMSCorrelationIDAsBytes.
	 * 
	 * @param message The message object.
	 * @return The vendor ids.
	 */
	public VendorIds extractVendorIds(Object message) {
		// A null message gives empty ids rather than three failed getter calls.
		if (message == null) {
			return VendorIds.empty();
		}
		return VendorIds.jms(
				reflectiveInvoker.invokeGetter(String.class, message, "getJMSMessageID"),
				reflectiveInvoker.invokeGetter(String.class, message, "getJMSCorrelationID"),
				reflectiveInvoker.invokeGetter(byte[].class, message, "getJMSCorrelationIDAsBytes"));
	}
	
	/**
	 * Null keys and null infos are never stored, which keeps a null lookup result meaning "not
	 * cached".
	 */
	protected void cacheConnectionInfo(Object obj, ConnectionInfo connectionInfo) {
		if (obj != null && connectionInfo != null) {
			// WeakIdentityHashMap is locked on every access because producers and consumers may be
			// used from several threads.
			synchronized (connectionInfoCache) {
				connectionInfoCache.put(obj, connectionInfo);
			}
			if (DebugFlags.debugJMSIntrospectionJava) {
				Logger.logDebugF("jms       ", "    put connectionInfo into cache: %s:%s for %s@%s ", connectionInfo.getHostname(), 
						connectionInfo.getPort(), obj.getClass().getName(), Integer.toHexString(System.identityHashCode(obj)));
			}
		}
	}
	
	protected ConnectionInfo getCachedConnectionInfo(Object obj) {
		if (obj == null) {
			return null;
		}
		ConnectionInfo connectionInfo;
		synchronized (connectionInfoCache) {
			connectionInfo = connectionInfoCache.get(obj);
		}
		// Returning here skips the debug log so only real cache hits are logged.
		if (connectionInfo == null) {
			return null;
		}
		if (DebugFlags.debugJMSIntrospectionJava) {
			Logger.logDebugF("jms       ", "    got connectionInfo from cache: %s:%s for %s@%s", connectionInfo.getHostname(), 
					connectionInfo.getPort(), obj.getClass().getName(), Integer.toHexString(System.identityHashCode(obj)));
		}
		return connectionInfo;
	}
	
	/**
	 * Returns by name named field of the object or null.
	 * 
	 * @param obj The object.
	 * @param fieldName The field name.
	 * @param caller The caller (for logging).
	 * @return The field or {@code null}.
	 */
	protected Field getFieldWithLogging(Object obj, String fieldName, String caller) {
		// Throws NullPointerException when obj is null; all the WithLogging helpers share this
		// precondition.
		Field field = Reflection.findField(obj.getClass(), fieldName);
		if (field == null && messagingSensor.isDebug()) {
			Logger.logDebugF(messagingSensor.getLoggingPrefix(), "  - %s.%s : Object of class %s has no field %s", getClass().getSimpleName(),
					caller, obj.getClass(), fieldName);
		}
		return field;
	}

	/**
	 * Returns by name named getter method of the object or null.
	 * 
	 * @param obj The object.
	 * @param methodName The method name.
	 * @param caller The caller (for logging).
	 * @return The getter method or {@code null}.
	 */
	protected Method getMethodWithLogging(Object obj, String methodName, String caller) {
		Method method = Reflection.findMethod(obj.getClass(), methodName);
		if (method == null && messagingSensor.isDebug()) {
			Logger.logDebugF(messagingSensor.getLoggingPrefix(), "  - %s.%s : Object of class %s has no method %s", getClass().getSimpleName(),
					caller, obj.getClass(), methodName);
		}
		return method;
	}
	
	/**
	 * Returns field value as object by name. Note, that the value may be null.
	 * 
	 * @param obj The object.
	 * @param fieldName The field name.
	 * @param caller The caller (for logging).
	 * @return The field value also if it is {@code null} or null if the field could not be read.
	 */
	protected Object getFieldValueWithLogging(Object obj, String fieldName, String caller) {
		Field field = getFieldWithLogging(obj, fieldName, caller);
		if (field == null) {
			return null;
		}
		return Reflection.getField(field, obj);
	}

	/**
	 * Returns property value as object by getter method. Note, that the value may be null.
	 * 
	 * @param obj The object.
	 * @param methodName The method name.
	 * @param caller The caller (for logging).
	 * @return The property value also if it is {@code null} or null if the property could not be read.
	 */
	protected Object getPropertyValueWithLogging(Object obj, String methodName, String caller) {
		Method getter = getMethodWithLogging(obj, methodName, caller);
		if (getter == null) {
			return null;
		}
		try {
			return getter.invoke(obj);
		} catch (Exception e) {
			if (messagingSensor.isDebug()) {
				Logger.logDebugF(messagingSensor.getLoggingPrefix(), "  - %s.%s : Error invoking method %s of object of type %s : %s", getClass()
						.getSimpleName(), caller, methodName, obj.getClass(), e.toString());
			}
			return null;
		}
	}

	/**
	 * Returns field value as object by name. Note, that even if null value is valid in many situation, it is interpreted here as "field
	 * could not be read the way we expected it".
	 * 
	 * @param obj The object.
	 * @param fieldName The field name.
	 * @param caller The caller (for logging).
	 * @return The field value, if non-null.
	 */
	protected Object getNotNullFieldValueWithLogging(Object obj, String fieldName, String caller) {
		// A field that exists but holds null and a missing field both return null; the debug
		// message covers both cases.
		Object value = getFieldValueWithLogging(obj, fieldName, caller);
		if (value == null && messagingSensor.isDebug()) {
			Logger.logDebugF(messagingSensor.getLoggingPrefix(), "  - %s.%s : Field %s of object of type %s is null or could not be read",
					getClass().getSimpleName(), caller, fieldName, obj.getClass());
		}
		return value;
	}

	/**
	 * Returns property value as object by getter method. Note, that even if null value is valid in many situation, it is interpreted here
	 * as "property could not be read the way we expected it".
	 * 
	 * @param obj The object.
	 * @param methodName The method name.
	 * @param caller The caller (for logging).
	 * @return The property value, if non-null.
	 */
	protected Object getNotNullPropertyValueWithLogging(Object obj, String methodName, String caller) {
		Object result = getPropertyValueWithLogging(obj, methodName, caller);
		if (result == null && messagingSensor.isDebug()) {
			Logger.logDebugF(messagingSensor.getLoggingPrefix(), "  - %s.%s : Property %s of object of type %s is null", getClass()
					.getSimpleName(), caller, methodName, obj.getClass());
		}
		return result;
	}
	
	/**
	 * Strips a leading "queue://" or "topic://" prefix from the destination name.
	 * 
	 * @param destinationName The destination name, may be {@code null}.
	 * @return The cleaned destination name.
	 */
	protected static String cleanGenericJmsDestinationName(String destinationName) {
		if (destinationName != null
				&& (destinationName.startsWith("queue://") || destinationName.startsWith("topic://"))) {
			return destinationName.substring(8);
		}
		return destinationName;
	}
	
	/**
	 * Contains information relevant for matching outbound and inbound correlation.
	 */
	public final static class DestinationInfo {

		private final String name;
		private final String type;

		/**
		 * Creates a new instance with supplied name and type.
		 * 
		 * @param name The name.
		 * @param type The type.
		 */
		public DestinationInfo(String name, String type) {
			this.name =  name;
			this.type = type;
		}

		/**
		 * The destination name as returned from the respective vendor.
		 * 
		 * @return The name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * The destination type, e.g. {@code Queue} or {@code Topic}.
		 * 
		 * @return The type.
		 */
		public String getType() {
			return type;
		}

		/**
		 * Determines whether this destination information is valid to be used for matching or not:
		 * <ul>
		 * <li>not valid, if name is unknown (name is "unavailable") or type is empty</li>
		 * </ul>
		 * 
		 * @return True, if this destination info is valid
		 */
		public boolean isValid() {
			// Throws NullPointerException if name or type is null; the generic path always
			// supplies non-null values.
			if (name.equals("unavailable") || type.equals("")) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Pairs the chosen name getter with the type label "Queue" or "Topic" reported for it.
	 */
	private static class DestinationNameAccessor {
		final Method nameGetterMethod;
		final String type;
		
		public DestinationNameAccessor(Method nameGetterMethod, String type) {
			this.nameGetterMethod = nameGetterMethod;
			this.type = type;
		}
	}
}

/*
 * Maps JMS objects to vendor-specific support handlers. Each handler is a shared static instance
 * built with the JMS sensor. Lookup goes through a per-class JmsSupportClassValue keyed on the
 * object's runtime class. getVendorSupport checks several objects in order and falls back to
 * defaultSupport. The single-object variants return null when nothing matches.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.messaging.jms.support.ActiveMqJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.ArtemisJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.DefaultJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.HornetQJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.JmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.JmsSupportClassValue;
import com.dynatrace.agent.introspection.messaging.jms.support.MqJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.OpenTracingJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.TibcoJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.UniversalMessagingJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.WebLogicJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.WebMethodsBrokerJmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.WebSphereJmsSupport;

import java.util.HashSet;

public final class JmsVendorSupport {
	/**
	 * Resolves a runtime class to its support handler; a null result means no vendor matched.
	 */
	private static final JmsSupportClassValue jmsSupportClassValue = new JmsSupportClassValue();
	
	public static final DefaultJmsSupport defaultSupport = new DefaultJmsSupport(JmsSensor.get());
	public static final ActiveMqJmsSupport activeMqSupport = new ActiveMqJmsSupport(JmsSensor.get());
	public static final ArtemisJmsSupport artemisSupport = new ArtemisJmsSupport(JmsSensor.get());
	public static final HornetQJmsSupport hornetQSupport = new HornetQJmsSupport(JmsSensor.get());
	public static final WebLogicJmsSupport webLogicSupport = new WebLogicJmsSupport(JmsSensor.get());
	public static final WebSphereJmsSupport webSphereSupport = new WebSphereJmsSupport(JmsSensor.get());
	public static final MqJmsSupport mqJmsSupport = new MqJmsSupport(JmsSensor.get());
	public static final TibcoJmsSupport tibcoJmsSupport = new TibcoJmsSupport(JmsSensor.get());
	public static final WebMethodsBrokerJmsSupport webMethodsBrokerJmsSupport = new WebMethodsBrokerJmsSupport(JmsSensor.get());
	public static final UniversalMessagingJmsSupport universalMessagingJmsSupport = new UniversalMessagingJmsSupport(JmsSensor.get());
	public static final OpenTracingJmsSupport openTracingJmsSupport = new OpenTracingJmsSupport(JmsSensor.get());

	/**
	 * Keys that have already been logged; guarded by synchronizing on the set itself, since
	 * lookups may run on many threads.
	 */
	private static final HashSet<String> logOnceKeys = new HashSet<String>();

	/**
	 * True only the first time a key is seen. Set.add returns false for a duplicate.
	 */
	private static boolean logOnce(final String key) {
		synchronized (logOnceKeys) {
			return logOnceKeys.add(key);
		}
	}

	/**
	 * Returns the JmsSupport for the given JMS objects by checking them in order and finally falling back to the defaultSupport.
	 * 
	 * @param jmsObjects all jms objects you have access to
	 * @return the found vendor support or default support
	 */
	public static JmsSupport getVendorSupport(final Object... jmsObjects) {
		// Null entries are skipped, and the first object with a match decides. With no arguments,
		// or no match at all, the default support is returned.
		for(final Object jmsObject : jmsObjects) {
			final JmsSupport jmsSupport = findJmsSupport(jmsObject);
			if(jmsSupport != null) {
				return jmsSupport;
			}
		}
		return JmsVendorSupport.defaultSupport;
	}

	/**
	 * Unlike getVendorSupport, this and the following lookups return null rather than
	 * defaultSupport when nothing matches.
	 */
	public static JmsSupport getVendorSupportByProducer(final Object producer) {
		final JmsSupport jmsSupport = findJmsSupport(producer);
		if(jmsSupport != null) {
			return jmsSupport;
		}
		return null;
	}

	public static JmsSupport getVendorSupportByConsumer(final Object consumer) {
		final JmsSupport jmsSupport = findJmsSupport(consumer);
		if(jmsSupport != null) {
			return jmsSupport;
		}
		return null;
	}

	public static JmsSupport getVendorSupportByDestination(final Object destination) {
		final JmsSupport jmsSupport = findJmsSupport(destination);
		if(jmsSupport != null) {
			return jmsSupport;
		}
		return null;
	}

	public static JmsSupport getVendorSupportByMessage(final Object message) {
		final JmsSupport jmsSupport = findJmsSupport(message);
		if(jmsSupport != null) {
			return jmsSupport;
		}
		return null;
	}
	
	private static JmsSupport findJmsSupport(final Object object) {
		if(object == null) {
			return null;
		}
		
		final JmsSupport jmsSupport = jmsSupportClassValue.get(object.getClass());
		// Only one fixed key is used, so without the debug flag a failed lookup is logged once per
		// process. With the debug flag, every failure is logged.
		if(jmsSupport == null && (logOnce("lookupJmsSupportClassValue") || DebugFlags.debugJMSIntrospectionJava)) {
            Logger.logInfo("jms       ", "    failed to find vendor support via classValue for class  " + object.getClass().getName());
		}
		
		return jmsSupport;
	}
}

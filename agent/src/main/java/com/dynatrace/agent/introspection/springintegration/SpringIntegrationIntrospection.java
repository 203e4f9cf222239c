package com.dynatrace.agent.introspection.springintegration;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.invoker.StaticReflectiveInvoker;

import java.util.Map;

/**
 * The original introspection functionality.
 */
public final class SpringIntegrationIntrospection
{
    /**
     * Checks the message of a send call.
     *
     * @param message Arg 1.
     * @return Indicates if the detailed introspection should be run.
     */
    public IntrospectionResult SpringIntegrationSendEnter(Object message)
    {
        SpringIntegrationSensor sensor = SpringIntegrationSensor.get();

        // A null message turns detailed introspection off, so the link insertion step is skipped
        // for this send.
        if (message == null)
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "Message is null");

            return IntrospectionResult.OFF;
        }
        else
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.SUCCESS, "OK");

            return IntrospectionResult.ON;
        }
    }

    /**
     * Replaces the sent message by a copy carrying the link header.
     *
     * @param traceTag The trace tag.
     * @param message  Arg 1.
     * @return The new message, or the original one if no link could be inserted.
     */
    public Object SpringIntegrationSendInsertLink(TraceTag traceTag, Object message)
    {
        SpringIntegrationSensor sensor = SpringIntegrationSensor.get();
        ReflectiveInvoker reflectiveInvoker = sensor.getReflectiveInvoker();
        StaticReflectiveInvoker staticReflectiveInvoker = sensor.getStaticReflectiveInvoker();

        // Determine the Message interface
        Class<?> msgClass = null;
        // Only interfaces declared directly on the message class are searched, matched by simple
        // name to avoid loading a specific Spring class.
        for (Class<?> maybe : message.getClass().getInterfaces())
        {
            if (maybe.getSimpleName().equals("Message"))
            {
                msgClass = maybe;
                break;
            }
        }

        // Without the Message interface no builder can be looked up, so the caller keeps the
        // unchanged message.
        if (msgClass == null)
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "Couldn't determine Message interface");

            return message;
        }

        // Do we have a header to insert?
        String newHeader = traceTag.insertAsyncLinkAndGetString(sensor.getSensorId());
        // A null header means no link was inserted into the trace tag; the message is passed on
        // unchanged.
        if (newHeader == null)
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "Link is null");

            return message;
        }

        // try to create a new message, and set the header on this
        Object messageBuilder = staticReflectiveInvoker
            .getMethod(Object.class, MessageBuilder.get(msgClass), "fromMessage", msgClass)
            .invoke(message);
        // setHeaderIfAbsent keeps an existing X-dynaTrace header, so a message already carrying a
        // link is not overwritten.
        messageBuilder = reflectiveInvoker
            .getMethod(Object.class, messageBuilder, "setHeaderIfAbsent", String.class, Object.class)
            .invoke("X-dynaTrace", newHeader);
        Object newMessage = reflectiveInvoker.getMethod(Object.class, messageBuilder, "build").invoke();

        // A failed reflective build yields null; the original message is returned so the send
        // still proceeds.
        if (newMessage == null)
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "Couldn't create new message");

            return message;
        }
        else
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.SUCCESS, "Replaced message");

            return newMessage;
        }
    }

    /**
     * Looks up the MessageBuilder class through the class loader of the Message interface.
     */
    private static final ClassValue<Class<?>> MessageBuilder = new ClassValue<Class<?>>()
    {
        // The result is cached per interface class, so each class loader is searched once; a
        // missing class caches null.
        @Override
        protected Class<?> initialize(Class<?> type)
        {
            try
            {
                // The class is not initialized and is loaded from the interface's own loader so it
                // matches the application's Spring version.
                return Class.forName("org.springframework.integration.support.MessageBuilder", false, type.getClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
        }
    };

    @SuppressWarnings("unused")
    public void SpringIntegrationSendExit(Object ret)
    {

    }

    /**
     * Starts a sub path from the link header of a received message.
     *
     * @param message Arg 1.
     * @return Indicates if the detailed introspection should be run.
     */
    public IntrospectionResult SpringIntegrationReceiveEnter(TraceTag traceTag, int tagState, Object message)
    {
        SpringIntegrationSensor sensor = SpringIntegrationSensor.get();

        // Sanity check
        if (message == null)
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "Message is null");

            return IntrospectionResult.OFF;
        }

        // A trace tag already on a sub path must not start another one from the received header.
        if (traceTag.isSubPathStarted())
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "Path is already started");

            return IntrospectionResult.OFF;
        }

        // Try to invoke getHeaders() on the message
        @SuppressWarnings("unchecked")
        Map<String, Object> headers = sensor
            .getReflectiveInvoker()
            .invokeGetter(Map.class, message, "getHeaders");
        if (headers == null)
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "Headers are null");

            return IntrospectionResult.OFF;
        }

        // The header value is cast to String, so a non-String value under this key throws
        // ClassCastException, which the wrapper catches.
        String uplinkString = (String) headers.get("X-dynaTrace");
        if (uplinkString == null)
        {
            if (sensor.isDebug())
                Logger.logDebug("spring-int", Logger.Padding.ABORT, "No link");

            return IntrospectionResult.OFF;
        }

        // The result of starting the sub path decides whether detailed introspection runs.
        return traceTag.startSubPathWithUplink(SpringIntegrationSensor.get(), tagState, uplinkString)
                       ? IntrospectionResult.ON
                       : IntrospectionResult.OFF;
    }

    @SuppressWarnings("unused")
    public void SpringIntegrationReceiveExit(Object message)
    {
    }
}

/*
 * Starts tracing of a servlet AsyncContext when a request enters async mode. Each context is
 * entered once into a shared set. A proxy for the container's AsyncListener interface is then
 * attached through reflection, and the sub-path is marked async so ServletSensorAsyncListener can
 * finish it later. Reflection handles for each AsyncContext class come from a ClassValue subclass.
 * A class whose namespace or methods cannot be resolved yields null, and no listener is registered
 * for it.
 */
package com.dynatrace.agent.introspection.servlet.async;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.servlet.ServletNamespaceEnum;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.introspection.servlet.ServletState;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakHashSet;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class AsyncServletIntrospection {

	/**
	 * Holds the contexts currently being traced. ServletSensorAsyncListener removes entries on
	 * completion and swaps them when the context changes, and every access synchronizes on the set
	 * itself.
	 */
	static final WeakHashSet<Object> tracedAsyncContexts = new WeakHashSet<Object>();

	/**
	 * Returns early when async tracing is disabled by debug flag, or when the set already holds
	 * this context. As a result, a repeated startAsync on the same context adds no second
	 * listener.
	 */
	public void RequestStartAsync(TraceTag tag, Object asyncContext, Object request, Object response)
	{
		if (DebugFlags.debugDisableAsyncServletTracingJava) {
			if (DebugFlags.debugServletIntrospectionJava) {
				Logger.logDebug("servlet   ", Logger.Padding.ABORT, "Tracing of async servlet is disabled via debug flag");
			}	
			return;
		}

		// The listener created in registerAsyncListener keeps this reference and finishes the
		// sub-path through it on completion.
		SubPathReference subPathRef = tag.subPath.getSubPathRef();

		synchronized (tracedAsyncContexts) {
			if (!tracedAsyncContexts.add(asyncContext)) {
				if (DebugFlags.debugServletIntrospectionJava)
					Logger.logDebugF("servlet   ", Logger.Padding.ABORT, "AsyncContext is already traced, %s", Reflection.getObjectId(asyncContext));
				return;			
			}
		}
		
		if (DebugFlags.debugServletIntrospectionJava)
			Logger.logDebugF("servlet   ", "  + Start tracing of AsyncContext, context=%s, request=%s, response=%s", Reflection.getObjectId(asyncContext), Reflection.getObjectId(request), Reflection.getObjectId(response));

		ServletState state = ServletSensor.getState(tag);
		
		registerAsyncListener(asyncContext, request, response, subPathRef, state.getAttachment());
		
		// markAsync is called after the listener registration, under the same lock that onComplete
		// holds for finishAsync, with this entry's serial number.
		int entrySerialNo = tag.subPath.getEntrySerialNo();
		synchronized (subPathRef) {
			subPathRef.markAsync(entrySerialNo);
		}
	}

	/**
	 * Reflection handles for one AsyncContext class: the namespace's AsyncListener interface, plus
	 * the context's getRequest, getResponse and three-argument addListener methods.
	 */
	private static class AsyncContextReflectionInfo
	{
		public final Class<?> listenerClass;
		public final Method getRequest;
		public final Method getResponse;
		public final Method addListener;

		public AsyncContextReflectionInfo(final Class<?> listenerClass,
							             final Method getRequest,
							             final Method getResponse,
							             final Method addListener)
		{
			this.listenerClass = listenerClass;
			this.getRequest = getRequest;
			this.getResponse = getResponse;
			this.addListener = addListener;
		}
	}

	/**
	 * Builds the handles for an AsyncContext class. It loads the listener, request and response
	 * interfaces from the context class's loader, each named as the namespace prefix followed by
	 * .servlet.AsyncListener, .servlet.ServletRequest or .servlet.ServletResponse. Any failure,
	 * such as a missing method or class, is logged and yields null.
	 */
	private static class AddListenerClassValue extends ClassValue<AsyncContextReflectionInfo> {

	   @Override
	   protected AsyncContextReflectionInfo initialize(Class<?> asyncContextClass)
		{
			try
			{
				ServletNamespaceEnum namespace = AsyncListenerInterfaceClassValue.findAsyncContextNamespaceClass(asyncContextClass);
				if (namespace == null) {
					return null;
				}

				ReflectorInterface reflector = ReflectorSuppliers.nonCaching().get();

				final ClassLoader classLoader = asyncContextClass.getClassLoader();

				final Method getRequest = reflector.getMethod(asyncContextClass, "getRequest");
				final Method getResponse = reflector.getMethod(asyncContextClass, "getResponse");

				final Class<?> listenerClass = classLoader.loadClass(namespace.getNamespace() + ".servlet.AsyncListener");
				final Class<?> requestClass = classLoader.loadClass(namespace.getNamespace() + ".servlet.ServletRequest");
				final Class<?> responseClass = classLoader.loadClass(namespace.getNamespace() + ".servlet.ServletResponse");

				// addListener is looked up by its exact (listener, request, response) signature,
				// so all three classes must come from the same namespace.
				final Method addListener = reflector.getMethod(asyncContextClass, "addListener", listenerClass, requestClass, responseClass);

				return new AsyncContextReflectionInfo(listenerClass, getRequest, getResponse, addListener);
			} catch (Exception e) {
				ServletSensor.get().logException(Logger.LogLevel.WARNING, "AddListenerClassValue", e);
				return null;
			}
		}
	}

	private static final AddListenerClassValue addListenerClassValue = new AddListenerClassValue();

	/**
	 * A null request or response is filled in from the context's getRequest or getResponse,
	 * because the three-argument addListener is always given both. The proxy is defined in the
	 * context class's loader and implements only the container's listener interface. Its handler
	 * forwards events to a ServletSensorAsyncListener bound to this context, sub-path and
	 * attachment. Exceptions are logged as warnings and not propagated.
	 */
	private static void registerAsyncListener(Object asyncContext, Object request, Object response, SubPathReference subPathRef, AttachmentBuilder attachment) {
		if (asyncContext == null) {
			return;
		}

		try
		{
			// A null result means the class is not a recognized AsyncContext or its handles could
			// not be resolved, and nothing is registered then.
			AsyncContextReflectionInfo reflectionInfo = addListenerClassValue.get(asyncContext.getClass());
			if (reflectionInfo != null)
			{
				if (request == null)
					request = reflectionInfo.getRequest.invoke(asyncContext, Reflection.NO_ARGUMENTS);
				if (response == null)
					response = reflectionInfo.getResponse.invoke(asyncContext, Reflection.NO_ARGUMENTS);

				ServletSensorAsyncListener asyncListener = new ServletSensorAsyncListener(asyncContext, subPathRef, attachment);
				AsyncListenerInvocationHandler invocationHandler = new AsyncListenerInvocationHandler(ServletSensor.get(), asyncListener);
				Object listener = Proxy.newProxyInstance(asyncContext.getClass().getClassLoader(), new Class[] {reflectionInfo.listenerClass}, invocationHandler);
				reflectionInfo.addListener.invoke(asyncContext, listener, request, response);

				if (DebugFlags.debugServletIntrospectionJava)
					Logger.logDebug("servlet   ", Logger.Padding.SUCCESS, "Registered AsyncListener ");
			}
		}
		catch (Exception e)
		{
			ServletSensor.get().logException(Logger.LogLevel.WARNING, "registerAsyncListener", e);
		}
	}
}

/*
 * Handles calls on a JDK dynamic proxy that implements the container's AsyncListener interface and
 * routes them to the agent's AsyncListener by method name alone. Because of this, one handler
 * serves both servlet namespaces. hashCode and toString go to the wrapped listener. Any other call
 * without exactly one argument returns null. The four event callbacks receive the proxy itself
 * plus the event object.
 */
package com.dynatrace.agent.introspection.servlet.async;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class AsyncListenerInvocationHandler implements InvocationHandler
{
	private final Sensor sensor;
	private final AsyncListener asyncListener;

	public AsyncListenerInvocationHandler(Sensor sensor, AsyncListener asyncListener)
	{
		this.sensor = sensor;
		this.asyncListener = asyncListener;
	}

	/**
	 * Every Throwable, including one thrown by the wrapped listener, is logged as a warning and
	 * swallowed, and null is returned, so agent failures do not reach the container's async event
	 * dispatch.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			Logger.traceMethodCall(sensor, AsyncListenerInvocationHandler.class, "invoke");

			String methodName = method.getName();

			if (sensor.isDebug())
			{
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "method = " + methodName);
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "asyncListener = " + Reflection.getSimpleObjectId(asyncListener));
			}

			// hashCode and toString take no arguments, so they are matched before the
			// argument-count check, which would otherwise return null for them.
			if (methodName.equals("hashCode"))
				return asyncListener.hashCode();
			else if (methodName.equals("toString"))
				return asyncListener.toString();
			else if (args == null || args.length != 1)
				return null;
			else if (methodName.equals("equals"))
				return asyncListener.equals(args[0]);
			else if (methodName.equals("onComplete"))
			{
				asyncListener.onComplete(proxy, args[0]);
				return null;
			}
			else if (methodName.equals("onTimeout"))
			{
				asyncListener.onTimeout(proxy, args[0]);
				return null;
			}
			else if (methodName.equals("onError"))
			{
				asyncListener.onError(proxy, args[0]);
				return null;
			}
			else if (methodName.equals("onStartAsync"))
			{
				asyncListener.onStartAsync(proxy, args[0]);
				return null;
			}

			// ignore unknown methods
			return null;
		}
		catch (Throwable t)
		{
			sensor.logException(Logger.LogLevel.WARNING, "Internal error in AsyncCompletionListener.invoke", t);
			return null;
		}
	}
}

/*
 * Static entry points called from code injected into the instrumented Akka HTTP application, each
 * forwarding to one shared AkkaHTTPIntrospection instance. Every public method wraps that call in
 * a try/catch that logs through IntrospectionUtils, lets utils.rethrowIfNecessary decide whether
 * the throwable escapes, and otherwise returns a fallback so the host code continues, usually the
 * object it passed in, 0, null or an adjusted sensor mask. Methods taking a sensor mask and trace
 * tag first pass a chain of gates and pair a successful beginIntrospection with endIntrospection
 * in finally. The bind and route-creation hooks share an int serial number with the flow, route
 * and function hooks, and CreateSerialNo is the method that produces such a number.
 */
package com.dynatrace.agent.introspection.akka.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

// These are the boundary methods called from the code injected into the introspected application.
public final class AkkaHTTPIntrospectionWrapper
{

	// -------- static field and constant definitions required for introspection sdk --------

	// handle to the corresponding sensor
	private static final Sensor sensor = AkkaHTTPSensor.get();
	
	// prefix used when logging warnings and errors
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	
	// IntrospectionUtils instance
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	// -------- static field and constant definitions required by the actual introspection implementation --------

	private static final AkkaHTTPIntrospection originalIntrospection = new AkkaHTTPIntrospection();

	/**
	 * Private so the class is used only through its static methods; throwing also stops
	 * instantiation through reflection.
	 */
	private AkkaHTTPIntrospectionWrapper()
	{
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Returns whatever AkkaHTTPIntrospection.CreateSerialNo produces; if that call fails and the
	 * throwable is not rethrown, the caller receives 0 as its serial number.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static int CreateSerialNo()
	{
		try
		{
			// The debug check comes first so the trace call and its argument array are skipped
			// when debugging is off; null is passed as the tag because this hook has no trace tag.
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "CreateSerialNo", null);
		
			final int retVal = originalIntrospection.CreateSerialNo();
			return retVal;
		}
		catch (Throwable ex)
		{
			// Logging uses the qualified introspection method name so the log names the delegate
			// that failed, not this wrapper.
			utils.logException("AkkaHTTPIntrospection.CreateSerialNo", null, ex);
			// If rethrowIfNecessary returns normally, the throwable is swallowed and the fallback
			// value on the next line is what the injected code receives.
			utils.rethrowIfNecessary(ex);
			return 0;
		}
	}

	/**
	 * The delegate may return a replacement for flow; on failure the original flow is handed back
	 * unchanged, so the application still binds its own flow.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static Object HTTPEnterBindFlow(int serialNo, Object flow)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterBindFlow", null, serialNo);
		
			final Object retVal = originalIntrospection.HTTPEnterBindFlow(serialNo, flow);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterBindFlow", null, ex);
			utils.rethrowIfNecessary(ex);
			// Returning the input object unchanged is the fallback for every wrapper that returns
			// the object it was given.
			return flow;
		}
	}

	/**
	 * Pairs with HTTPEnterBindFlow through the same serialNo; there is no return value, so a
	 * swallowed failure simply ends the call.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void HTTPExitBindFlow(int serialNo)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitBindFlow", null, serialNo);
		
			originalIntrospection.HTTPExitBindFlow(serialNo);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitBindFlow", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * Start of the Enter, Exit and Exception triple for Scala route creation, linked by serialNo.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void HTTPEnterCreateScalaRoute(int serialNo)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterCreateScalaRoute", null, serialNo);
		
			originalIntrospection.HTTPEnterCreateScalaRoute(serialNo);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterCreateScalaRoute", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * The delegate may substitute the route function; on failure the unmodified function is
	 * returned.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static Object HTTPExitCreateScalaRoute(int serialNo, Object function)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitCreateScalaRoute", null, serialNo);
		
			final Object retVal = originalIntrospection.HTTPExitCreateScalaRoute(serialNo, function);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitCreateScalaRoute", null, ex);
			utils.rethrowIfNecessary(ex);
			return function;
		}
	}

	/**
	 * Failure path of the Scala route-creation triple; it only forwards serialNo to the delegate.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void HTTPExceptionCreateScalaRoute(int serialNo)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExceptionCreateScalaRoute", null, serialNo);
		
			originalIntrospection.HTTPExceptionCreateScalaRoute(serialNo);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExceptionCreateScalaRoute", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * interfaze and directive are passed through untouched; the returned value stands in for
	 * supplier, and supplier itself is the fallback when the delegate throws.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static Object HTTPEnterCreateJavaRoute(int serialNo, Object directives, Object supplier, String interfaze, String directive)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterCreateJavaRoute", null, serialNo);
		
			final Object retVal = originalIntrospection.HTTPEnterCreateJavaRoute(serialNo, directives, supplier, interfaze, directive);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterCreateJavaRoute", null, ex);
			utils.rethrowIfNecessary(ex);
			return supplier;
		}
	}

	/**
	 * Closes the Java route-creation hook opened by HTTPEnterCreateJavaRoute with the same
	 * serialNo.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void HTTPExitCreateJavaRoute(int serialNo)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitCreateJavaRoute", null, serialNo);
		
			originalIntrospection.HTTPExitCreateJavaRoute(serialNo);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitCreateJavaRoute", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * Same replace-or-return-input contract as HTTPEnterBindFlow, applied to a bound function.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static Object HTTPEnterBindFunction(int serialNo, Object function)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterBindFunction", null, serialNo);
		
			final Object retVal = originalIntrospection.HTTPEnterBindFunction(serialNo, function);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterBindFunction", null, ex);
			utils.rethrowIfNecessary(ex);
			return function;
		}
	}

	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void HTTPExitBindFunction(int serialNo)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitBindFunction", null, serialNo);
		
			originalIntrospection.HTTPExitBindFunction(serialNo);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitBindFunction", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * Timeout binding hook; on failure function is returned so the timeout wiring in the host is
	 * left as it was.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static Object HTTPEnterBindTimeout(int serialNo, Object function)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterBindTimeout", null, serialNo);
		
			final Object retVal = originalIntrospection.HTTPEnterBindTimeout(serialNo, function);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterBindTimeout", null, ex);
			utils.rethrowIfNecessary(ex);
			return function;
		}
	}

	/**
	 * Exit counterpart of HTTPEnterBindTimeout, matched by serialNo.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void HTTPExitBindTimeout(int serialNo)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitBindTimeout", null, serialNo);
		
			originalIntrospection.HTTPExitBindTimeout(serialNo);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitBindTimeout", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}


	/**
	 * Returns the updated sensor mask. Gates run in order: sensor flag set, tag present, link
	 * insertion area allowed, introspection begun. The first three return sensors unchanged, while
	 * a failed beginIntrospection strips this sensor's flag with FlagUtil.removeFlags, so later
	 * hooks that test checkSensorFlag on the returned mask skip.
	 */
	@SuppressWarnings("unused")
	public static long HTTPEnterFlow(final long sensors, final Object traceTag, final int serialNo, final Object request)
	{
		TraceTag tag = null;
		// Records whether beginIntrospection succeeded, so the finally block ends introspection
		// only when it was started; tag is always non-null once this is true.
		boolean beganIntrospection = false;
		try
		{
			// A wrong-typed traceTag throws ClassCastException here; it is caught below with tag
			// still null, so logException receives null.
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterFlow", tag, serialNo);
		
			if( ! utils.checkSensorFlag(sensors) ) return sensors;
			if( tag == null ) return sensors;
			if( ! utils.checkLinkInsertionArea(tag) ) return sensors;
			if( ! utils.beginIntrospection(tag) ) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.HTTPEnterFlow(tag, serialNo, request);
			// The delegate's IntrospectionResult is turned back into a sensor mask by utils,
			// starting from the incoming sensors.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterFlow", tag, ex);
			utils.rethrowIfNecessary(ex);
			// On an unexpected throwable the mask loses this sensor's flag and gains FLAG_ABORTED.
			// For example, with sensors = S|G, where S is this sensor's flag, the result is
			// G|FLAG_ABORTED.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		}
		finally
		{
			// Runs on every exit path, including early returns and the catch, so a begun
			// introspection is never left open on the tag.
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Unlike HTTPEnterFlow, this also requires checkSubPathStarted, and since it returns nothing,
	 * every failed gate just returns without changing any flags.
	 */
	@SuppressWarnings("unused")
	public static void HTTPEnteredFlow(final long sensors, final Object traceTag, final int serialNo, final Object request)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnteredFlow", tag, serialNo);
		
			if( ! utils.checkSensorFlag(sensors) ) return;
			if( tag == null ) return;
			if( ! utils.checkSubPathStarted(tag) ) return;
			if( ! utils.checkLinkInsertionArea(tag) ) return;
			if( ! utils.beginIntrospection(tag) ) return;
			beganIntrospection = true;

			originalIntrospection.HTTPEnteredFlow(tag, serialNo, request);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnteredFlow", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Has no sensor mask or trace tag, so there is no gating: it always calls the delegate, and
	 * response is the fallback if that fails.
	 */
	@SuppressWarnings("unused")
	public static Object HTTPExitFlow(Object request, Object response)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitFlow", null);
			
			final Object retVal = originalIntrospection.HTTPExitFlow(request, response);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitFlow", null, ex);
			utils.rethrowIfNecessary(ex);
			return response;
		}
	}

	/**
	 * Same gate sequence and mask handling as HTTPEnterFlow, with the route directive forwarded to
	 * the delegate.
	 */
	@SuppressWarnings("unused")
	public static long HTTPEnterRoute(final long sensors, final Object traceTag, final int serialNo, final Object request, final String directive)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterRoute", tag, serialNo);
		
			if( ! utils.checkSensorFlag(sensors) ) return sensors;
			if( tag == null ) return sensors;
			if( ! utils.checkLinkInsertionArea(tag) ) return sensors;
			if( ! utils.beginIntrospection(tag) ) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.HTTPEnterRoute(tag, serialNo, request, directive);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterRoute", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Same abort mask as HTTPEnterFlow: this sensor's flag removed and FLAG_ABORTED added.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Exit side of HTTPEnterRoute; the additional checkSubPathStarted gate means it only acts
	 * after a sub-path has been started on the tag.
	 */
	@SuppressWarnings("unused")
	public static void HTTPExitRoute(final long sensors, final Object traceTag, final int serialNo)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitRoute", tag, serialNo);
		
			if( ! utils.checkSensorFlag(sensors) ) return;
			if( tag == null ) return;
			if( ! utils.checkSubPathStarted(tag) ) return;
			if( ! utils.checkLinkInsertionArea(tag) ) return;
			if( ! utils.beginIntrospection(tag) ) return;
			beganIntrospection = true;

			originalIntrospection.HTTPExitRoute(tag, serialNo);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitRoute", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Enter hook for a route function invocation, which returns an adjusted sensor mask exactly as
	 * HTTPEnterFlow does.
	 */
	@SuppressWarnings("unused")
	public static long HTTPEnterFunction(final long sensors, final Object traceTag, final int serialNo, final Object function, final Object request)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPEnterFunction", tag, serialNo);
		
			if( ! utils.checkSensorFlag(sensors) ) return sensors;
			if( tag == null ) return sensors;
			if( ! utils.checkLinkInsertionArea(tag) ) return sensors;
			if( ! utils.beginIntrospection(tag) ) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.HTTPEnterFunction(tag, serialNo, function, request);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPEnterFunction", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Every gate that fails returns result unchanged, so the function's own result reaches the
	 * application unless the delegate succeeds and returns a replacement.
	 */
	@SuppressWarnings("unused")
	public static Object HTTPExitFunction(final long sensors, final Object traceTag, final int serialNo, final Object function, final Object request, final Object result)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitFunction", tag, serialNo);
		
			if( ! utils.checkSensorFlag(sensors) ) return result;
			if( tag == null ) return result;
			if( ! utils.checkSubPathStarted(tag) ) return result;
			if( ! utils.checkLinkInsertionArea(tag) ) return result;
			if( ! utils.beginIntrospection(tag) ) return result;
			beganIntrospection = true;

			final Object retVal = originalIntrospection.HTTPExitFunction(tag, serialNo, function, request, result);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitFunction", tag, ex);
			utils.rethrowIfNecessary(ex);
			return result;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Reports a function's exception to the delegate under the same gates as HTTPExitFunction; the
	 * exception is never rethrown from here.
	 */
	@SuppressWarnings("unused")
	public static void HTTPExceptionFunction(final long sensors, final Object traceTag, final int serialNo, final Object function, final Object request, final Object exception)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExceptionFunction", tag, serialNo);
		
			if( ! utils.checkSensorFlag(sensors) ) return;
			if( tag == null ) return;
			if( ! utils.checkSubPathStarted(tag) ) return;
			if( ! utils.checkLinkInsertionArea(tag) ) return;
			if( ! utils.beginIntrospection(tag) ) return;
			beganIntrospection = true;

			originalIntrospection.HTTPExceptionFunction(tag, serialNo, function, request, exception);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExceptionFunction", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Like HTTPExitFlow, it has no tag gating; when the delegate fails, response is passed back as
	 * is.
	 */
	@SuppressWarnings("unused")
	public static Object HTTPExitFunctionWithTimeout(final Object function, final Object request, final Object response)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPExitFunctionWithTimeout", null);
		
			final Object retVal = originalIntrospection.HTTPExitFunctionWithTimeout(function, request, response);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPExitFunctionWithTimeout", null, ex);
			utils.rethrowIfNecessary(ex);
			return response;
		}
	}

	/**
	 * Forwards both request objects to the delegate without null checks or gating.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void HTTPRequestCopied(Object dolly, Object clone)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "HTTPRequestCopied", null);
			
			originalIntrospection.HTTPRequestCopied(dolly, clone);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.HTTPRequestCopied", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * The null check on action runs before the flag and tag gates, so a null action is always
	 * logged, even when this sensor is disabled in sensors.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void JavaActionApplyRequestHeaderInsertLink(final long sensors, final Object traceTag, final int serialno, final Object action)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{	
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "JavaActionApplyRequestHeaderInsertLink", tag);

			// A null action only logs and returns; nothing is begun, so the finally block does
			// nothing.
			if( action == null )
			{
				utils.logFailedNullCheck("action");
				return;
			}
			
			if( ! utils.checkSensorFlag(sensors) ) return;
			if( tag == null ) return;
			if( ! utils.checkSubPathStarted(tag) ) return;
			if( ! utils.checkLinkInsertionArea(tag) ) return;
			if( ! utils.beginIntrospection(tag) ) return;
			beganIntrospection = true;

			originalIntrospection.JavaActionApplyRequestHeaderInsertLink(tag, serialno, action);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.JavaActionApplyRequestHeaderInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Every skipped gate, and a swallowed failure, yields null, so the injected caller must accept
	 * null as meaning no link was created.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static Object ConversionConvertRequestHeaderInsertLink(final long sensors, final Object traceTag, final int serialno)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "ConversionConvertRequestHeaderInsertLink", tag);

			if( ! utils.checkSensorFlag(sensors) ) return null;
			if( tag == null ) return null;
			if( ! utils.checkSubPathStarted(tag) ) return null;
			if( ! utils.checkLinkInsertionArea(tag) ) return null;
			if( ! utils.beginIntrospection(tag) ) return null;
			beganIntrospection = true;

			final Object retVal = originalIntrospection.ConversionConvertRequestHeaderInsertLink(tag, serialno);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.ConversionConvertRequestHeaderInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
			return null;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * A null localLink, which is what ConversionConvertRequestHeaderInsertLink returns on any
	 * skipped path, ends the call here after logging.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void ConversionConvertRequestHeaderExit(final long sensors, final Object traceTag, final Object localLink, final Object playRequestHeader)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "ConversionConvertRequestHeaderExit", tag);
			
			// Both null checks run before any gate, so they are logged regardless of the sensor
			// flag or tag.
			if( localLink == null )
			{
				utils.logFailedNullCheck("localLink");
				return;
			}			
			if( playRequestHeader == null )
			{
				utils.logFailedNullCheck("playRequestHeader");
				return;
			}			
			
			if( ! utils.checkSensorFlag(sensors) ) return;
			if( tag == null ) return;
			if( ! utils.checkSubPathStarted(tag) ) return;
			if( ! utils.checkLinkInsertionArea(tag) ) return;
			if( ! utils.beginIntrospection(tag) ) return;
			beganIntrospection = true;

			originalIntrospection.ConversionConvertRequestHeaderExit(tag, localLink, playRequestHeader);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.ConversionConvertRequestHeaderExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

	/**
	 * Has no sensor mask or tag, so its only guards are the two null checks; the delegate runs
	 * only when both headers are present.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static void PlayRequestHeaderCopy(Object oldPlayRequestHeader, Object newPlayRequestHeader)
	{
		try
		{
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "PlayRequestHeaderCopy", null);
		
			if( oldPlayRequestHeader == null )
			{
				utils.logFailedNullCheck("oldPlayRequestHeader");
				return;
			}
			if( newPlayRequestHeader == null )
			{
				utils.logFailedNullCheck("newPlayRequestHeader");
				return;
			}
			
			originalIntrospection.PlayRequestHeaderCopy(oldPlayRequestHeader, newPlayRequestHeader);
			return;
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.PlayRequestHeaderCopy", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}


	/**
	 * Unlike JavaActionApplyRequestHeaderInsertLink, a null action or request here strips this
	 * sensor's flag from the returned mask rather than leaving it unchanged, so later hooks using
	 * that mask skip.
	 */
	@IntrospectionCall
	@SuppressWarnings("unused")
	public static long JavaActionApplyRequestBodyEnter(final long sensors, final Object traceTag, final int serialno, final Object action, final Object request)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if( sensor.isDebug() )
				Logger.traceMethodCall(sensor, AkkaHTTPIntrospection.class, "JavaActionApplyRequestBodyEnter", tag);

			if( action == null )
			{
				utils.logFailedNullCheck("action");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			if( request == null )
			{
				utils.logFailedNullCheck("request");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			// Past the null checks this follows the HTTPEnterFlow pattern: disabled sensor, null
			// tag or outside the link insertion area keep sensors as is.
			if( ! utils.checkSensorFlag(sensors) ) return sensors;
			if( tag == null ) return sensors;
			if( ! utils.checkLinkInsertionArea(tag) ) return sensors;
			if( ! utils.beginIntrospection(tag) ) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.JavaActionApplyRequestBodyEnter(tag, serialno, action, request);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		}
		catch (Throwable ex)
		{
			utils.logException("AkkaHTTPIntrospection.JavaActionApplyRequestBodyEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Same abort mask as the other Enter hooks, with this sensor's flag removed and
			// FLAG_ABORTED set.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		}
		finally
		{
			if( beganIntrospection ) tag.endIntrospection();
		}
	}

}

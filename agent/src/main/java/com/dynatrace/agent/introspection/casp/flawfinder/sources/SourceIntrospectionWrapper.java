/*
 * Static entry points for instrumented code, each guarding one call into a single shared
 * SourceIntrospection instance. A method casts the opaque trace tag and returns a fallback when
 * capture is off, the tag is null or utils.beginIntrospection refuses; otherwise it delegates. The
 * fallback is false, the caller's own value, or nothing. A finally block calls endIntrospection
 * only when begin succeeded, so every successful begin is matched by exactly one end, even if the
 * delegate throws. Any Throwable is logged and handed to rethrowIfNecessary, and the method
 * returns the fallback if that call returns.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sources;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderHttpServletSourceSensor;

import java.util.Enumeration;
import java.util.Map;

/**
 * Wrapper for instrumentation code that performs defensive introspection checks <b>before</b>
 * calling the actual introspection.
 */
public final class SourceIntrospectionWrapper
{
	/**
	 * Java runs these static initializers in order at class load, so sensor must stay first: the
	 * logging prefix and utils on the next lines read it.
	 */
	private static final Sensor sensor = FlawFinderHttpServletSourceSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * One instance serves every caller on every thread, so any state it holds is shared across all
	 * calls below.
	 */
	private static final SourceIntrospection originalIntrospection = new SourceIntrospection();

	/**
	 * Throwing keeps the class uninstantiable; every member is static.
	 */
	private SourceIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Introspection call wrapper for a specific method, that performs defensive
	 * introspection checks before calling the actual introspection.
	 */
	@IntrospectionCall
	public static boolean SourceEnter(Object traceTag
			, int serialNo
			, long methodId
			, String context
	)
	{
		// Declared outside the try so the catch can pass it to logException; it is still null
		// there if traceTag was null or the cast failed.
		TraceTag tag = null;
		// Records whether beginIntrospection succeeded, which tells the finally block whether an
		// end is owed.
		boolean beganIntrospection = false;
		try
		{
			// A non-TraceTag object makes this cast throw ClassCastException, which the catch logs
			// with a null tag; a null traceTag casts without error and is handled below.
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return false;
			}
			if (tag == null)
			{
				return false;
			}
			// A false result means nothing was begun, so the flag stays false and the finally
			// block must not call endIntrospection.
			if (!utils.beginIntrospection(tag))
			{
				return false;
			}
			// Set only after a successful begin, so an exception thrown by the delegate on the
			// next line still leads to endIntrospection in the finally block.
			beganIntrospection = true;
			boolean retVal = originalIntrospection.SourceEnter(tag, serialNo, methodId, context);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.SourceEnter", tag, ex);
			// If rethrowIfNecessary returns instead of throwing, the instrumented caller receives
			// false.
			utils.rethrowIfNecessary(ex);
			return false;
		}
		finally
		{
			if (beganIntrospection)
			{
				// The tag cannot be null here, since the flag becomes true only after the null
				// check passed.
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Follows the same guard sequence as SourceEnter; the delegate receives the tag and serial
	 * number.
	 */
	@IntrospectionCall
	public static void SourceExit(Object traceTag
			, int serialNo
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return;
			}
			if (tag == null)
			{
				return;
			}
			if (!utils.beginIntrospection(tag))
			{
				return;
			}
			beganIntrospection = true;
			originalIntrospection.SourceExit(tag, serialNo);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.SourceExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Every early exit returns unsafeReturnValue untouched, so the instrumented method keeps its
	 * own result whenever introspection is skipped or fails.
	 */
	@IntrospectionCall
	public static String ReportUnsafeStringReturnValue(Object traceTag
			, Object holder
			, String unsafeReturnValue
			, long methodId
			, int sourceTypeId
			, String key
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return unsafeReturnValue;
			}
			if (tag == null)
			{
				return unsafeReturnValue;
			}
			if (!utils.beginIntrospection(tag))
			{
				return unsafeReturnValue;
			}
			beganIntrospection = true;
			// The delegate's result becomes the value the application sees. The tag only brackets
			// the begin and end calls and is not forwarded.
			String retVal = originalIntrospection.ReportUnsafeStringReturnValue(holder, unsafeReturnValue, methodId, sourceTypeId, key);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeStringReturnValue", tag, ex);
			utils.rethrowIfNecessary(ex);
			return unsafeReturnValue;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Returns the caller's own string on every skip or failure path, like
	 * ReportUnsafeStringReturnValue, but forwards the request context instead of a holder and key.
	 */
	@IntrospectionCall
	public static String ReportUnsafeStringReturnValueWithHttpRequestInfo(Object traceTag
			, Object httpRequestContext
			, String unsafeReturnValue
			, long methodId
			, int sourceTypeId
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return unsafeReturnValue;
			}
			if (tag == null)
			{
				return unsafeReturnValue;
			}
			if (!utils.beginIntrospection(tag))
			{
				return unsafeReturnValue;
			}
			beganIntrospection = true;
			// Whatever string the delegate returns replaces the application's value.
			String retVal = originalIntrospection.ReportUnsafeStringReturnValueWithHttpRequestInfo(httpRequestContext, unsafeReturnValue, methodId, sourceTypeId);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeStringReturnValueWithHttpRequestInfo", tag, ex);
			utils.rethrowIfNecessary(ex);
			return unsafeReturnValue;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Returns nothing, so the caller keeps using its own sequence whatever the delegate does.
	 */
	@IntrospectionCall
	public static void ReportUnsafeCharSequence(Object traceTag
			, Object holder
			, CharSequence unsafeCharSequence
			, long methodId
			, int sourceTypeId
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return;
			}
			if (tag == null)
			{
				return;
			}
			if (!utils.beginIntrospection(tag))
			{
				return;
			}
			beganIntrospection = true;
			originalIntrospection.ReportUnsafeCharSequence(holder, unsafeCharSequence, methodId, sourceTypeId);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeCharSequence", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Any skip or failure hands back the same array reference the caller passed in.
	 */
	@IntrospectionCall
	public static String[] ReportUnsafeStringArray(Object traceTag
			, Object holder
			, String[] unsafeStringArray
			, long methodId
			, int sourceType
			, String key
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return unsafeStringArray;
			}
			if (tag == null)
			{
				return unsafeStringArray;
			}
			if (!utils.beginIntrospection(tag))
			{
				return unsafeStringArray;
			}
			beganIntrospection = true;
			String[] retVal = originalIntrospection.ReportUnsafeStringArray(holder, unsafeStringArray, methodId, sourceType, key);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeStringArray", tag, ex);
			utils.rethrowIfNecessary(ex);
			return unsafeStringArray;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Two source-type ids are forwarded, sourceTypeKey and sourceTypeValue, and stay separate all
	 * the way to the delegate.
	 */
	@IntrospectionCall
	public static void ReportUnsafeMapOfStringToStringArray(Object traceTag
			, Object holder
			, Map<String, String[]> unsafeMapStringToStringArray
			, long methodId
			, int sourceTypeKey
			, int sourceTypeValue
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return;
			}
			if (tag == null)
			{
				return;
			}
			if (!utils.beginIntrospection(tag))
			{
				return;
			}
			beganIntrospection = true;
			originalIntrospection.ReportUnsafeMapOfStringToStringArray(holder, unsafeMapStringToStringArray, methodId, sourceTypeKey, sourceTypeValue);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeMapOfStringToStringArray", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * This overload has no key parameter. It logs under the same name as the keyed overload below,
	 * so a log entry alone does not tell the two apart.
	 */
	@IntrospectionCall
	public static Enumeration<String> ReportUnsafeStringEnumeration(Object traceTag
			, Object holder
			, Enumeration<String> unsafeStringEnumeration
			, long methodId
			, int sourceType
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return unsafeStringEnumeration;
			}
			if (tag == null)
			{
				return unsafeStringEnumeration;
			}
			if (!utils.beginIntrospection(tag))
			{
				return unsafeStringEnumeration;
			}
			beganIntrospection = true;
			// The returned enumeration replaces the caller's one.
			Enumeration<String> retVal = originalIntrospection.ReportUnsafeStringEnumeration(holder, unsafeStringEnumeration, methodId, sourceType);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeStringEnumeration", tag, ex);
			utils.rethrowIfNecessary(ex);
			return unsafeStringEnumeration;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Identical to the overload above except that key is forwarded to the delegate.
	 */
	@IntrospectionCall
	public static Enumeration<String> ReportUnsafeStringEnumeration(Object traceTag
			, Object holder
			, Enumeration<String> unsafeStringEnumeration
			, long methodId
			, int sourceType
			, String key
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return unsafeStringEnumeration;
			}
			if (tag == null)
			{
				return unsafeStringEnumeration;
			}
			if (!utils.beginIntrospection(tag))
			{
				return unsafeStringEnumeration;
			}
			beganIntrospection = true;
			Enumeration<String> retVal = originalIntrospection.ReportUnsafeStringEnumeration(holder, unsafeStringEnumeration, methodId, sourceType, key);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeStringEnumeration", tag, ex);
			utils.rethrowIfNecessary(ex);
			return unsafeStringEnumeration;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * The tag is used only for the begin and end bracket; the delegate receives just the array,
	 * method id and source-type id.
	 */
	@IntrospectionCall
	public static void ReportUnsafeByteArray(Object traceTag
			, byte[] unsafeArray
			, long methodId
			, int sourceTypeId
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return;
			}
			if (tag == null)
			{
				return;
			}
			if (!utils.beginIntrospection(tag))
			{
				return;
			}
			beganIntrospection = true;
			originalIntrospection.ReportUnsafeByteArray(unsafeArray, methodId, sourceTypeId);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeByteArray", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same shape as ReportUnsafeByteArray, for char arrays.
	 */
	@IntrospectionCall
	public static void ReportUnsafeCharArray(Object traceTag
			, char[] unsafeArray
			, long methodId
			, int sourceTypeId
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return;
			}
			if (tag == null)
			{
				return;
			}
			if (!utils.beginIntrospection(tag))
			{
				return;
			}
			beganIntrospection = true;
			originalIntrospection.ReportUnsafeCharArray(unsafeArray, methodId, sourceTypeId);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportUnsafeCharArray", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * from, to and isPrecise are forwarded unchecked, so any range validation is left to the
	 * delegate.
	 */
	@IntrospectionCall
	public static void ReportDummyGetString(Object traceTag
			, CharSequence unsafeCharSequence
			, int from
			, int to
			, boolean isPrecise
			, long methodId
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (!sensor.mayCapture())
			{
				return;
			}
			if (tag == null)
			{
				return;
			}
			if (!utils.beginIntrospection(tag))
			{
				return;
			}
			beganIntrospection = true;
			originalIntrospection.ReportDummyGetString(unsafeCharSequence, from, to, isPrecise, methodId);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ReportDummyGetString", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Unlike the methods above, this one checks httpRequest first.
	 */
	@IntrospectionCall
	public static void ServletMethodEnter(Object traceTag
			, int serial
			, Object httpRequest
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			// A null request is logged through logFailedNullCheck before any other check, whereas
			// a null tag below returns silently.
			if (httpRequest == null)
			{
				utils.logFailedNullCheck("httpRequest");
				return ;
			}
			if (!sensor.mayCapture())
			{
				return ;
			}
			if (tag == null)
			{
				return ;
			}
			if (!utils.beginIntrospection(tag))
			{
				return ;
			}
			beganIntrospection = true;
			originalIntrospection.ServletMethodEnter(tag, serial, httpRequest);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ServletMethodEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return ;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guards as ServletMethodEnter except for the mayCapture check.
	 */
	@IntrospectionCall
	public static void ServletMethodExit(Object traceTag
			, int serial
			, Object httpRequest
	)
	{
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try
		{
			tag = (TraceTag) traceTag;
			if (httpRequest == null)
			{
				utils.logFailedNullCheck("httpRequest");
				return ;
			}
			// With no mayCapture check, the exit is delegated whenever the request and tag are
			// non-null and beginIntrospection succeeds, even if capture is currently disabled.
			if (tag == null)
			{
				return ;
			}
			if (!utils.beginIntrospection(tag))
			{
				return ;
			}
			beganIntrospection = true;
			originalIntrospection.ServletMethodExit(tag, serial, httpRequest);
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.ServletMethodExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return ;
		}
		finally
		{
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	/**
	 * There is no trace tag here, so there is no begin/end bracket and no finally block, and
	 * failures are logged with a null tag.
	 */
	@IntrospectionCall
	public static boolean SourceIntrospectionEnterCheck(Object httpRequestContext
			, Object httpRequest
	)
	{
		try
		{
			if (httpRequest == null)
			{
				utils.logFailedNullCheck("httpRequest");
				return false;
			}
			// httpRequestContext is not null-checked here and reaches the delegate as given.
			boolean retVal = originalIntrospection.SourceIntrospectionEnterCheck(httpRequestContext, httpRequest);
			return retVal;
		}
		catch (Throwable ex)
		{
			utils.logException("SourceIntrospection.SourceIntrospectionEnterCheck", null, ex);
			utils.rethrowIfNecessary(ex);
			// False is also the result when the request was null or the Throwable was not
			// rethrown.
			return false;
		}
	}

	/**
	 * Only null-checks the async context before delegating; no capture or tag checks apply.
	 */
	@IntrospectionCall
	public static void RequestStartAsync(Object asyncContext
	)
	{
		try
		{
			if (asyncContext == null)
			{
				utils.logFailedNullCheck("asyncContext");
				return ;
			}
			originalIntrospection.RequestStartAsync(asyncContext);
		}
		catch (Throwable ex)
		{
			// Logged with a null tag because no trace tag is available to this entry point.
			utils.logException("SourceIntrospection.RequestStartAsync", null, ex);
			utils.rethrowIfNecessary(ex);
			return ;
		}
	}

}

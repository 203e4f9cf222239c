/*
 * Each public static hook here screens one call from instrumented HTTP client code and then
 * forwards it to the matching method on a single shared ApacheHttpIntrospection instance. A
 * typical hook casts the tag, optionally traces the call, rejects null required arguments, and
 * checks the sensor flag, tag presence, sub-path and link-insertion area. It then calls
 * beginIntrospection, delegates only if that succeeds, and pairs the begin with endIntrospection
 * in finally. Hooks returning long hand the sensors bits back, passed through FlagUtil.removeFlags
 * on some failures and ORed with FLAG_ABORTED after a caught Throwable.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Introspection wrapper for ApacheHttpIntrospection
 */
public final class ApacheHttpIntrospectionWrapper {
	/**
	 * LOGGING_PREFIX and utils are both built from sensor during class initialization, so they
	 * must stay declared after it.
	 */
	private final static Sensor sensor = HttpSensor.get();
	private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * One instance serves every hook in this class; per-call data reaches it only through the
     * arguments each hook passes.
     */
    private final static ApacheHttpIntrospection originalIntrospection = new ApacheHttpIntrospection();

	/**
	 * Blocks instantiation; every member is static and is reached through the class.
	 */
	private ApacheHttpIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

/*
Integration interface method: HttpClient3xExecuteEnter
	->	Introspection class method: HttpClient3xExecuteEnter

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpClient
	-> Object	hostConfiguration
	-> Object	httpMethod
 */
	@IntrospectionCall
	public static long HttpClient3xExecuteEnter( long sensors, Object traceTag, int serialNo, Object httpClient, Object hostConfiguration, Object httpMethod ) {
		// Declared outside the try so that catch and finally can read them; tag stays null if the
		// cast below fails.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// An argument that is not a TraceTag throws ClassCastException here, which the catch
			// block logs and turns into an aborted result.
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient3xExecuteEnter", tag, serialNo );
			}

			// Checked before the sensor flag, so a null httpMethod always returns sensors passed
			// through FlagUtil.removeFlags with this sensor's flag, whatever else is set.
			if ( httpMethod == null ) {
				utils.logFailedNullCheck("httpMethod");
				return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() );
			}

			// Unlike the null and begin failures, these three early exits return sensors exactly
			// as received.
			if ( !utils.checkSensorFlag( sensors ) ) {
				return sensors;
			}

			if ( tag == null ) {
				return sensors;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return sensors;
			}

			// A failed begin returns sensors through removeFlags; beganIntrospection stays false,
			// so finally does not call endIntrospection.
			if ( !utils.beginIntrospection( tag ) ) {
				return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() );
			}
			// Set only after tag is known to be non-null, which lets finally call
			// tag.endIntrospection without a null check.
			beganIntrospection = true;


			IntrospectionResult retVal = originalIntrospection.HttpClient3xExecuteEnter( tag, serialNo, httpClient, hostConfiguration, httpMethod );

			return utils.handleIntrospectionResult( retVal, sensors, 0, false );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient3xExecuteEnter", tag, ex );

			utils.rethrowIfNecessary( ex );

			// Reached only if rethrowIfNecessary returns; the caller then gets the flag-removed
			// sensors with FLAG_ABORTED added.
			return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() ) | SensorConstants.FLAG_ABORTED;
		} finally {
			if( beganIntrospection ) {
				// Runs on the normal return, on the exception path and on any return after a
				// successful begin, so each begin has exactly one matching end.
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient3xExecuteExit
	->	Introspection class method: HttpClient3xExecuteExit

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpMethod
 */
	@IntrospectionCall
	public static void HttpClient3xExecuteExit( long sensors, Object traceTag, int serialNo, Object httpMethod ) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient3xExecuteExit", tag, serialNo );
			}

			// Void hooks have no bits to adjust, so a null httpMethod just logs and returns.
			if ( httpMethod == null ) {
				utils.logFailedNullCheck("httpMethod");
				return;
			}

			if ( !utils.checkSensorFlag( sensors ) ) {
				return;
			}

			if ( tag == null ) {
				return;
			}

			// The exit and exception hooks require a started sub-path, which
			// HttpClient3xExecuteEnter does not check.
			if ( !utils.checkSubPathStarted( tag ) ) {
				return;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return;
			}
			beganIntrospection = true;

			originalIntrospection.HttpClient3xExecuteExit( sensors, tag, serialNo, httpMethod );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient3xExecuteExit", tag, ex );

			// If rethrowIfNecessary returns, the throwable is swallowed and the hook returns
			// normally.
			utils.rethrowIfNecessary( ex );

		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient3xExecuteException
	->	Introspection class method: HttpClient3xExecuteException

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpMethod
 */
	@IntrospectionCall
	public static void HttpClient3xExecuteException( long sensors, Object traceTag, int serialNo, Object httpMethod ) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient3xExecuteException", tag, serialNo );
			}

			// Same screening sequence as HttpClient3xExecuteExit; only the delegated method
			// differs.
			if ( httpMethod == null ) {
				utils.logFailedNullCheck("httpMethod");
				return;
			}

			if ( !utils.checkSensorFlag( sensors ) ) {
				return;
			}

			if ( tag == null ) {
				return;
			}

			if ( !utils.checkSubPathStarted( tag ) ) {
				return;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return;
			}
			beganIntrospection = true;

			originalIntrospection.HttpClient3xExecuteException( sensors, tag, serialNo, httpMethod );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient3xExecuteException", tag, ex );

			utils.rethrowIfNecessary( ex );

		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient3xAddRequestHeadersInsertLink
	->	Introspection class method: HttpClient3xAddRequestHeadersInsertLink

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> Object	httpMethodBase
 */
	@IntrospectionCall
	public static void HttpClient3xAddRequestHeadersInsertLink( long sensors, Object traceTag, Object httpMethodBase ) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				// Traced without a serial number, since this hook receives none.
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient3xAddRequestHeadersInsertLink", tag );
			}

			// httpMethodBase gets no null check here and is forwarded as given.
			if ( !utils.checkSensorFlag( sensors ) ) {
				return;
			}

			if ( tag == null ) {
				return;
			}

			if ( !utils.checkSubPathStarted( tag ) ) {
				return;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return;
			}
			beganIntrospection = true;

			originalIntrospection.HttpClient3xAddRequestHeadersInsertLink( tag, httpMethodBase );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient3xAddRequestHeadersInsertLink", tag, ex );

			utils.rethrowIfNecessary( ex );

		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient4xExecuteEnter
	->	Introspection class method: HttpClient4xExecuteEnter

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpHost
	-> Object	httpRequest
 */
	@IntrospectionCall
	public static long HttpClient4xExecuteEnter( long sensors, Object traceTag, int serialNo, Object httpHost, Object httpRequest ) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xExecuteEnter", tag, serialNo );
			}

			// As in the 3x enter hook, a null httpRequest returns the flag-removed sensors;
			// httpHost is forwarded without a check.
			if ( httpRequest == null ) {
				utils.logFailedNullCheck("httpRequest");
				return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() );
			}

			if ( !utils.checkSensorFlag( sensors ) ) {
				return sensors;
			}

			if ( tag == null ) {
				return sensors;
			}

			// No sub-path check precedes begin here, matching HttpClient3xExecuteEnter.
			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return sensors;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() );
			}
			beganIntrospection = true;


			IntrospectionResult retVal = originalIntrospection.HttpClient4xExecuteEnter( tag, serialNo, httpHost, httpRequest );

			return utils.handleIntrospectionResult( retVal, sensors, 0, false );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xExecuteEnter", tag, ex );

			utils.rethrowIfNecessary( ex );

			// Same aborted result as the other enter hooks when the throwable is not rethrown.
			return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() ) | SensorConstants.FLAG_ABORTED;
		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient4xExecuteExit
	->	Introspection class method: HttpClient4xExecuteExit

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpRequest
	-> Object	httpResponse
 */
	@IntrospectionCall
	public static void HttpClient4xExecuteExit( long sensors, Object traceTag, int serialNo, Object httpRequest, Object httpResponse ) {
		// This hook skips the flag, sub-path and link-area checks and never calls
		// beginIntrospection, so it has no finally block; only a null tag stops delegation.
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xExecuteExit", tag, serialNo );
			}

			if ( tag == null ) {
				return;
			}

			// httpRequest and httpResponse are forwarded unchecked, together with the raw sensors
			// bits.
			originalIntrospection.HttpClient4xExecuteExit( sensors, tag, serialNo, httpRequest, httpResponse );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xExecuteExit", tag, ex );

			utils.rethrowIfNecessary( ex );

		}
	}

/*
Integration interface method: HttpClient4xExecuteExitCaptureHeaders
	->	Introspection class method: HttpClient4xExecuteExitCaptureHeaders

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpRequest
	-> Object	httpResponse
 */
	public static void HttpClient4xExecuteExitCaptureHeaders( long sensors, Object traceTag, int serialNo, Object httpRequest, Object httpResponse ) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xExecuteExitCaptureHeaders", tag, serialNo );
			}

			// Request and response must both be non-null before any other check; each failure logs
			// its own parameter name.
			if ( httpRequest == null ) {
				utils.logFailedNullCheck("httpRequest");
				return;
			}

			if ( httpResponse == null ) {
				utils.logFailedNullCheck("httpResponse");
				return;
			}

			if ( !utils.checkSensorFlag( sensors ) ) {
				return;
			}

			if ( tag == null ) {
				return;
			}

			if ( !utils.checkSubPathStarted( tag ) ) {
				return;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return;
			}
			beganIntrospection = true;

			// sensors is not forwarded; the introspection receives only the tag, serial number and
			// the request/response pair.
			originalIntrospection.HttpClient4xExecuteExitCaptureHeaders( tag, serialNo, httpRequest, httpResponse );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xExecuteExitCaptureHeaders", tag, ex );

			utils.rethrowIfNecessary( ex );

		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient4xExecuteException
	->	Introspection class method: HttpClient4xExecuteException

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpRequest
 */
	@IntrospectionCall
	public static void HttpClient4xExecuteException( long sensors, Object traceTag, int serialNo, Object httpRequest ) {
		// Like HttpClient4xExecuteExit, this runs no gating beyond the tag null check and does no
		// begin/end pairing.
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xExecuteException", tag, serialNo );
			}

			if ( tag == null ) {
				return;
			}

			originalIntrospection.HttpClient4xExecuteException( sensors, tag, serialNo, httpRequest );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xExecuteException", tag, ex );

			utils.rethrowIfNecessary( ex );

		}
	}

/*
Integration interface method: HttpClient4xExecuteExceptionCaptureHeaders
	->	Introspection class method: HttpClient4xExecuteExceptionCaptureHeaders

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpRequest
 */
	public static void HttpClient4xExecuteExceptionCaptureHeaders( long sensors, Object traceTag, int serialNo, Object httpRequest ) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xExecuteExceptionCaptureHeaders", tag, serialNo );
			}

			// httpRequest gets no null check here, unlike the exit capture hook.
			if ( !utils.checkSensorFlag( sensors ) ) {
				return;
			}

			if ( tag == null ) {
				return;
			}

			if ( !utils.checkSubPathStarted( tag ) ) {
				return;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return;
			}
			beganIntrospection = true;

			originalIntrospection.HttpClient4xExecuteExceptionCaptureHeaders( tag, serialNo, httpRequest );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xExecuteExceptionCaptureHeaders", tag, ex );

			utils.rethrowIfNecessary( ex );

		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient4xHttpRequestExecutorEnter
	->	Introspection class method: HttpClient4xHttpRequestExecutorEnter

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
 */
	@IntrospectionCall
	public static long HttpClient4xHttpRequestExecutorEnter( long sensors, Object traceTag ) {
		// Takes only sensors and the tag; its screening includes checkSubPathStarted, which both
		// execute-enter hooks omit.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xHttpRequestExecutorEnter", tag );
			}

			if ( !utils.checkSensorFlag( sensors ) ) {
				return sensors;
			}

			if ( tag == null ) {
				return sensors;
			}

			if ( !utils.checkSubPathStarted( tag ) ) {
				return sensors;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return sensors;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				// Same begin-failure result as the other enter hooks.
				return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() );
			}
			beganIntrospection = true;


			IntrospectionResult retVal = originalIntrospection.HttpClient4xHttpRequestExecutorEnter( tag );

			// The long result comes from handleIntrospectionResult with the same extra arguments
			// as the other enter hooks.
			return utils.handleIntrospectionResult( retVal, sensors, 0, false );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xHttpRequestExecutorEnter", tag, ex );

			utils.rethrowIfNecessary( ex );

			return FlagUtil.removeFlags( sensors, sensor.getSensorFlag() ) | SensorConstants.FLAG_ABORTED;
		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient4xHttpRequestExecutorInsertLink
	->	Introspection class method: HttpClient4xHttpRequestExecutorInsertLink

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
	-> Object	httpRequest
 */
	@IntrospectionCall
	public static void HttpClient4xHttpRequestExecutorInsertLink( long sensors, Object traceTag, int serialNo, Object httpRequest ) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xHttpRequestExecutorInsertLink", tag, serialNo );
			}

			if ( !utils.checkSensorFlag( sensors ) ) {
				return;
			}

			if ( tag == null ) {
				return;
			}

			if ( !utils.checkSubPathStarted( tag ) ) {
				return;
			}

			if ( !utils.checkLinkInsertionArea( tag ) ) {
				return;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return;
			}
			beganIntrospection = true;

			originalIntrospection.HttpClient4xHttpRequestExecutorInsertLink( tag, serialNo, httpRequest );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xHttpRequestExecutorInsertLink", tag, ex );

			utils.rethrowIfNecessary( ex );

		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}

/*
Integration interface method: HttpClient4xHttpRequestExecutorExit
	->	Introspection class method: HttpClient4xHttpRequestExecutorExit

Types of parameters (Java):
	-> long	sensors
	-> Object	traceTag
	-> int	serialNo
 */
	@IntrospectionCall
	public static void HttpClient4xHttpRequestExecutorExit( long sensors, Object traceTag, int serialNo ) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if ( sensor.isDebug() ) {
				Logger.traceMethodCall( sensor, ApacheHttpIntrospection.class, "HttpClient4xHttpRequestExecutorExit", tag, serialNo );
			}

			if ( !utils.checkSensorFlag( sensors ) ) {
				return;
			}

			if ( tag == null ) {
				return;
			}

			// This hook checks the sub-path but not the link-insertion area before beginning.
			if ( !utils.checkSubPathStarted( tag ) ) {
				return;
			}

			if ( !utils.beginIntrospection( tag ) ) {
				return;
			}
			beganIntrospection = true;

			// sensors is not forwarded; only the tag and serial number are passed.
			originalIntrospection.HttpClient4xHttpRequestExecutorExit( tag, serialNo );
		} catch( Throwable ex ){
			utils.logException( "ApacheHttpIntrospection.HttpClient4xHttpRequestExecutorExit", tag, ex );

			utils.rethrowIfNecessary( ex );

		} finally {
			if( beganIntrospection ) {
				tag.endIntrospection();
			}
		}
	}


}

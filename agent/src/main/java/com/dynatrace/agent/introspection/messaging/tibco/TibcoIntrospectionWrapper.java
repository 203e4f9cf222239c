package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Static entry points for the Tibco introspection calls. Each one casts the trace tag, runs a
 * fixed chain of guards, and only then calls TibcoIntrospection. Any guard failing returns early,
 * so the original introspection never runs. endIntrospection runs only if beginIntrospection
 * succeeded.
 */
public final class TibcoIntrospectionWrapper {

	/**
	 * Initialized at class load. TibcoSensor must be fully built before this class is loaded,
	 * since the prefix and utils below both read from it.
	 */
	private static final Sensor sensor = TibcoSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
			
	/**
	 * A single shared instance serves every call and every thread, so TibcoIntrospection must not
	 * keep per-call state in fields.
	 */
	private static final TibcoIntrospection originalIntrospection = new TibcoIntrospection();

	// private constructor to prevent instance creation
	private TibcoIntrospectionWrapper() {
		// this should never been called
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}
	
	

	//----------------------------------------------------------------------
	// tibco.TibcoDispatcherDispatchInsertLink
	//----------------------------------------------------------------------
	@IntrospectionCall
	public static void TibcoDispatcherDispatchInsertLink (long sensors, Object traceTag, Object job) {
					
		// Declared outside the try so the catch and finally blocks can see it. It stays null if
		// the cast fails, and logException then receives a null tag.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// A non-TraceTag argument throws ClassCastException here. The catch block logs it, and
			// beganIntrospection is still false, so endIntrospection is not called.
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "TibcoDispatcherDispatchInsertLink", tag);
			}
			
			// The null check on job runs before the flag and tag checks, so a null job is logged
			// even on paths where the sensor is inactive. This void variant simply returns,
			// because it has no flags to clear.
			if(job == null)    { utils.logFailedNullCheck( "job" ); return; }

			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return;				

			// Unlike TibcoJobCourierRunJobEnter and TaskImplEvalEnter, this link insertion also
			// requires both a started sub path and a valid link insertion area.
			if(!utils.checkLinkInsertionArea(tag)) return;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.TibcoDispatcherDispatchInsertLink(tag, job);
		} 
		catch (Throwable e) {
			// The caught Throwable is always logged first. Whether it escapes depends on
			// rethrowIfNecessary, and the finally block still runs either way.
			utils.logException("TibcoIntrospection.TibcoDispatcherDispatchInsertLink", tag, e);
			utils.rethrowIfNecessary(e);
		} 
		finally {
			// Pairs with a successful beginIntrospection only. Calling endIntrospection without
			// that would unbalance the tag's introspection state.
			if(beganIntrospection){ tag.endIntrospection(); };
		}
	}


	//----------------------------------------------------------------------
	// tibco.TibcoJobCourierRunJobEnter
	//----------------------------------------------------------------------
	@IntrospectionCall
	public static long TibcoJobCourierRunJobEnter (long sensors, Object traceTag, int serialNo, Object job) {
					
		// Long-returning variants give back the sensor flag word that the caller passes on to
		// later calls on the same path.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "TibcoJobCourierRunJobEnter", tag, serialNo);	
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return sensors;
			// check if we have a trace tag
			if(tag == null) return sensors;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;

			// call original introspection
			IntrospectionResult retVal = 
							originalIntrospection.TibcoJobCourierRunJobEnter(tag, serialNo, job);
			
			// Converts the result into the new flag word, starting from the incoming sensors
			// value. It is passed 0L and false here, just as in every other Enter call.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

		}
		catch (Throwable e) {
			utils.logException("TibcoIntrospection.TibcoJobCourierRunJobEnter", tag, e);
			utils.rethrowIfNecessary(e);
			
			// Reached only if rethrowIfNecessary returns. Besides clearing this sensor's flag, it
			// sets bit 62 (0x4000000000000000L) to mark that introspection failed with an
			// exception. Example: sensors=0x400000 with sensor flag 0x400000 becomes
			// 0x4000000000000000.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;	
		}		
		finally {						
			if(beganIntrospection){ tag.endIntrospection(); };
		}	
	}


	//----------------------------------------------------------------------
	// tibco.dispatchIn
	//----------------------------------------------------------------------
	@IntrospectionCall
	public static long EnterCallbackOnMsg (long sensors, Object traceTag, int serial, Object msg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "EnterCallbackOnMsg", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return sensors;
			// check if we have a trace tag
			if(tag == null) return sensors;				

			// There is no sub path check on the receive side, because an incoming message may
			// start the path. The link insertion area must still be valid.
			if(!utils.checkLinkInsertionArea(tag)) return sensors;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			IntrospectionResult retVal = originalIntrospection.EnterCallbackOnMsg(tag, serial, msg);
			
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.EnterCallbackOnMsg", tag, e);
			utils.rethrowIfNecessary(e);
			
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;	
		}
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}
	}
	
	/**
	 * Exit hook for the callback. Its guards match EnterCallbackOnMsg, but it has no flags to
	 * return.
	 */
	@IntrospectionCall
	public static void ExitCallbackOnMsg (long sensors, Object traceTag, int serial) { 

		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "ExitCallbackOnMsg", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;				

			if(!utils.checkLinkInsertionArea(tag)) return;
			
			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.ExitCallbackOnMsg(tag, serial);

		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.ExitCallbackOnMsg", tag, e);
			utils.rethrowIfNecessary(e);
		}
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}
	}

	//----------------------------------------------------------------------       
	// tibco.dispatchOut
	//----------------------------------------------------------------------
	@IntrospectionCall
	public static long EnterTransportSend (long sensors, Object traceTag, int serial, Object msg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
				
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "EnterTransportSend", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return sensors;
			// check if we have a trace tag
			if(tag == null) return sensors;				
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return sensors;
			
			// The link insertion area is checked after the sub path check. The early returns here
			// leave the flags untouched, unlike a failed beginIntrospection.
			if(!utils.checkLinkInsertionArea(tag)) return sensors;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			IntrospectionResult retVal = originalIntrospection.EnterTransportSend(tag, serial, msg);
			
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		}
		catch (Throwable e) {
			utils.logException("TibcoIntrospection.EnterTransportSend", tag, e);
			utils.rethrowIfNecessary(e);
			
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;	
		}
		
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}
	}



	
	/**
	 * Inserts the outgoing link on a send. The guards match EnterTransportSend, but the return is
	 * void.
	 */
	@IntrospectionCall
	public static void InsertLinkTransportSend (long sensors, Object traceTag, Object msg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "InsertLinkTransportSend", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;												
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return;
			
			if(!utils.checkLinkInsertionArea(tag)) return;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.InsertLinkTransportSend(tag, msg);

		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.InsertLinkTransportSend", tag, e);
			utils.rethrowIfNecessary(e);
		}
		
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}	

	}

	/**
	 * Send exit hook. It uses the same guard chain as the send entry.
	 */
	@IntrospectionCall
	public static void ExitTransportSend(long sensors, Object traceTag, int serial, Object msg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "ExitTransportSend", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;							
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return;
						
			if(!utils.checkLinkInsertionArea(tag)) return;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.ExitTransportSend(tag, serial, msg);

		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.ExitTransportSend", tag, e);
			utils.rethrowIfNecessary(e);
		}
		
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}	
	} 
	
	
	//----------------------------------------------------------------------   
	// tibco.EnterTransportSendRequest
	//----------------------------------------------------------------------
	@IntrospectionCall
	public static long EnterTransportSendRequest (long sensors, Object traceTag, int serial, Object request) { 

		TraceTag tag = null;
		boolean beganIntrospection = false;
				
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "EnterTransportSendRequest", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return sensors;
			// check if we have a trace tag
			if(tag == null) return sensors;			
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return sensors;
			
			if(!utils.checkLinkInsertionArea(tag)) return sensors;
			
			// call begin introspection
			if(!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			IntrospectionResult retVal = originalIntrospection.EnterTransportSendRequest(tag, serial, request);

			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
			
						
		}
		catch (Throwable e) {
			utils.logException("TibcoIntrospection.EnterTransportSendRequest", tag, e);
			utils.rethrowIfNecessary(e);
			
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;	
		}
		
		finally {							
			if(beganIntrospection){ tag.endIntrospection(); };
		}	
	}


	
	/**
	 * The raw sensors word is forwarded to the original introspection, unlike the other void
	 * hooks.
	 */
	@IntrospectionCall
	public static void InsertLinkTransportSendRequest(long sensors, Object traceTag, int serial, Object request) { 

		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "InsertLinkTransportSendRequest", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;							
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return;
			
			if(!utils.checkLinkInsertionArea(tag)) return;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.InsertLinkTransportSendRequest(sensors, tag, serial, request);
			
			
		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.InsertLinkTransportSendRequest", tag, e);
			utils.rethrowIfNecessary(e);
		}
		
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}	


	}

	/**
	 * Exit of a request/reply send. The reply argument is passed through unchecked and may be
	 * null.
	 */
	@IntrospectionCall
	public static void ExitTransportSendRequest(long sensors, Object traceTag, int serial, Object request, Object reply) { 
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "ExitTransportSendRequest", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;															
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return;
			
			if(!utils.checkLinkInsertionArea(tag)) return;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.ExitTransportSendRequest(tag, serial, request, reply);

		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.ExitTransportSendRequest", tag, e);
			utils.rethrowIfNecessary(e);
		}
		
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}	
		
	}
	
	//----------------------------------------------------------------------   
	// tibco.EnterTransportSendReply
	//----------------------------------------------------------------------
	@IntrospectionCall
	public static long EnterTransportSendReply (long sensors, Object traceTag, int serial, Object request, Object reply) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
				
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "EnterTransportSendReply", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if( !utils.checkSensorFlag(sensors)) return sensors;
			// check if we have a trace tag
			if(tag == null) return sensors;			
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return sensors;

			if(!utils.checkLinkInsertionArea(tag)) return sensors;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			IntrospectionResult retVal =  originalIntrospection.EnterTransportSendReply(tag, serial, request, reply);

			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

			
		}
		catch (Throwable e) {
			utils.logException("TibcoIntrospection.EnterTransportSendReply", tag, e);
			utils.rethrowIfNecessary(e);
			
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;	
		}
		
		finally {							
			if(beganIntrospection){ tag.endIntrospection(); };
		}	
	}


	@IntrospectionCall
	public static void InsertLinkTransportSendReply(long sensors, Object traceTag, int serial, Object request, Object reply){ 
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "InsertLinkTransportSendReply", tag);
			}
			
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;							
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return;
			
			if(!utils.checkLinkInsertionArea(tag)) return;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.InsertLinkTransportSendReply(sensors, tag, serial, request, reply);
			
		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.InsertLinkTransportSendReply", tag, e);
			utils.rethrowIfNecessary(e);
		}
		
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}	
		
	}
	
	@IntrospectionCall
	public static void ExitTransportSendReply(long sensors, Object traceTag, int serial, Object request, Object reply) { 
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		
		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "ExitTransportSendReply", tag);
			}
		
			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return;
			// check if we have a trace tag
			if(tag == null) return;							
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return;
			
			if(!utils.checkLinkInsertionArea(tag)) return;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return;
			
			// required for endIntrospection calls in the finally block
			beganIntrospection = true;
			
			// call original introspection
			originalIntrospection.ExitTransportSendReply(tag, serial, request, reply);
			
		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.ExitTransportSendReply", tag, e);
			utils.rethrowIfNecessary(e);
		}
		
		finally {
			if(beganIntrospection){ tag.endIntrospection(); };
		}	
		
	} 


	//----------------------------------------------------------------------
	// tibco.JobPool.addJob
	//----------------------------------------------------------------------
	
	@IntrospectionCall
	public static long JobPoolAddJobEnter(long sensors, Object traceTag,
			Object jobPool, Object job) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "JobPoolAddJobEnter", tag);
			}
			
			// A null jobPool or job clears this sensor's flag, unlike
			// TibcoDispatcherDispatchInsertLink, which just returns. These null checks also run
			// before the flag check.
			if(jobPool == null){ utils.logFailedNullCheck( "jobPool" ); return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			if(job == null)    { utils.logFailedNullCheck( "job" ); return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }

			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return sensors;
			// check if we have a trace tag
			if(tag == null) return sensors;				
			// check if sub path started (i.e. we have a parent path specified)
			if(!utils.checkSubPathStarted(tag)) return sensors;

			if(!utils.checkLinkInsertionArea(tag)) return sensors;

			// call begin introspection
			if(!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());

			// required for endIntrospection calls in the finally block
			beganIntrospection = true;	

			// call original introspection
			IntrospectionResult retVal = originalIntrospection.JobPoolAddJobEnter(tag, jobPool, job);

			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.JobPoolAddJobEnter", tag, e);
			utils.rethrowIfNecessary(e);
						
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;	
		}
		finally {
			if(beganIntrospection) { tag.endIntrospection(); };
		}
	}

	//----------------------------------------------------------------------
	// tibco.TaskImpl.eval 
	//----------------------------------------------------------------------

	@IntrospectionCall
	public static long TaskImplEvalEnter(long sensors, Object traceTag,
			int serialNo, Object job) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag)traceTag;
			if(sensor.isDebug()){
				Logger.traceMethodCall(sensor, TibcoIntrospection.class, "TaskImplEvalEnter", tag, serialNo);
			}
			
			// A null job clears the flag even when the flag was not set, and it happens before
			// checkSensorFlag.
			if(job == null)    { utils.logFailedNullCheck( "job" ); return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }

			// check if sensor is called from a path with activated flag (determined by previous call)
			if(!utils.checkSensorFlag(sensors)) return sensors;
			// check if we have a trace tag
			if(tag == null) return sensors;				
			
			// call begin introspection
			if(!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());

			// required for endIntrospection calls in the finally block
			beganIntrospection = true;	

			// call original introspection
			IntrospectionResult retVal = originalIntrospection.TaskImplEvalEnter(tag, serialNo, job);

			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable e) {
			utils.logException("TibcoIntrospection.TaskImplEvalEnter", tag, e);			
			utils.rethrowIfNecessary(e);
			
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;	
		}		
		finally {
			if(beganIntrospection) { tag.endIntrospection(); };
		}
	}
	
}

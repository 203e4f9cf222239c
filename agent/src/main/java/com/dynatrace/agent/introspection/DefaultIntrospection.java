/*
 * Records entry, exit and exception events for methods instrumented by the default transformer,
 * tracks delegation groups, and builds custom external service call attachments. Each
 * @IntrospectionCall method logs, checks the sensors bitmask, then runs a delegate against the
 * TraceTag through the shared singleton. MethodEnter may start a sub path and records the entry.
 * MethodExit and MethodException share methodExitOrException, which records the event and ends the
 * sub path at its entry point. EnterCustomExternalServiceCall and ExitCustomExternalServiceCall
 * are matched by serial number on a per-thread stack.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.ExceptionAttachmentWriter;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.measures.jvm.ThreadAllocatedMemory;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.VariableReplacer;

import java.util.Stack;

/**
 * Class to handle the default transformation sensor.
 *
 */
public final class DefaultIntrospection extends IntrospectionBase {

	/**
	 * Single shared instance; every static entry point runs its delegate through it.
	 */
	private static final DefaultIntrospection instance = new DefaultIntrospection();

	private DefaultIntrospection() {
		super(DefaultSensor.get(), "default   ");
	}

	/**
	 * Called on entry into a method covered by the default transformation sensor.
	 *
	 * @param tagO              Either null or a TraceTag instance
	 * @param serialNo          The serialNo of the current method
	 * @param delegationGroupId The id of the delegation group that the current method is in.
	 */
	@IntrospectionCall
	public static long MethodEnter(final long sensors, final Object tagO,
								   final long defaultTransformerSensors,
								   final int serialNo, final long methodHashId, final long primaryCustomMethodSensorKeyId,
								   final int delegationGroupId) {
		Logger.traceMethodCall(DefaultSensor.get(), DefaultIntrospection.class, "MethodEnter");

		if (DebugFlags.debugIntrospectionJava) {
			Logger.logDebugF("default   ", Logger.Padding.INFO, "method=%s, sensors=%s, defaultTransformerSensors=%s, serialNo=%d, methodHashId=%d, delegationGroupId=%d",
					getCallingApplicationMethod(tagO), Sensor.getActiveSensorsAsString(sensors), Sensor.getActiveSensorsAsString(defaultTransformerSensors), serialNo, methodHashId, delegationGroupId);
		}

		// A zero bitmask means no sensor is active, so the method returns 0 without touching the
		// tag.
		if (sensors == 0) {
			if (DebugFlags.debugIntrospectionJava) {
				Logger.logDebugF("default   ", Logger.Padding.ABORT, "Aborting because all sensors are disabled (sensors == 0)");
			}
			return sensors;
		}

		return instance.introspectWithoutCheckingSensorFlag(sensors, tagO, new EntryIntrospectionDelegate() {
			@Override
			public boolean run(TraceTag tag) {
				// Only sensors that are both active and need the default transformer count; for
				// example, sensors 0b0110 and defaultTransformerSensors 0b0011 give 0b0010.
				final long activeDefaultTransformerSensors = (sensors & defaultTransformerSensors);

				if (activeDefaultTransformerSensors == 0) {
					if (DebugFlags.debugIntrospectionJava) {
						Logger.logDebugF("default   ", Logger.Padding.ABORT, "Aborting because no sensor that required default transformer is active");
					}
					return false;
				}

				try {
					if (FlagUtil.isFlagActive(activeDefaultTransformerSensors, SensorConstants.FLAG_CUSTOM_METHOD)) {
						if (activeDefaultTransformerSensors == SensorConstants.FLAG_CUSTOM_METHOD) { // if only default sensor is active
							// When custom-method is the only such sensor, its own configuration
							// decides. The call is skipped if that sensor is not capturing, or if
							// the tag is already in this delegation group. An id of -1 never takes
							// part in the group check.
							if (!Agent.getConfig().isCustomMethodSensorCapturing(primaryCustomMethodSensorKeyId)) {
								if (DebugFlags.debugIntrospectionJava) {
									Logger.logDebugF("default   ", Logger.Padding.ABORT, "Aborting because custom method sensor in not capturing");
								}
								return false;
							} else if (delegationGroupId != -1 && tag.getCurrentDelegationGroupId() == delegationGroupId) {
								if (DebugFlags.debugIntrospectionJava) {
									Logger.logDebug("default   ", Logger.Padding.ABORT, "Aborting due to delegationGroupId " + delegationGroupId);
								}
								return false;
							}
						}

						// The custom-method sensor may start a new sub path, but only when its
						// configuration marks it as an entry point; entry is aborted if
						// ensureSubPathIsStarted fails.
						if (!tag.isSubPathStarted()) {
							if (!Agent.getConfig().isCustomMethodSensorEntryPoint(primaryCustomMethodSensorKeyId)) {
								if (DebugFlags.debugIntrospectionJava) {
									Logger.logDebugF("default   ", Logger.Padding.ABORT, "Aborting because custom method sensor is not entry point");
								}
								return false;
							}

							if (!tag.ensureSubPathIsStarted(DefaultSensor.get(), serialNo)) {
								return false;
							}
						}
					}

					// Other sensors never start a sub path here, so they record only into one that
					// already exists.
					if (!tag.isSubPathStarted()) {
						if (DebugFlags.debugIntrospectionJava) {
							Logger.logDebugF("default   ", Logger.Padding.ABORT, "Aborting due to !tag.isSubPathStarted()");
						}
						return false;
					}

					if (DebugFlags.debugIntrospectionJava) {
						Logger.logDebug("default   ", Logger.Padding.SUCCESS, "Recording method entry event");
					}

					// Arguments captured for this call are attached to its entry node; the finally
					// block below clears them whether or not the entry succeeds.
					tag.valueCapturingState.createArgumentsAttachment(tag.subPath, serialNo);

					// Stays at the unavailable marker unless the option is on and one of the
					// branches below reads the thread's allocated memory.
					long allocatedMemory = CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE;
					if (AgentOptions.optionEnableThreadAllocatedMemoryOnNodeJava) {
						if (!tag.subPath.hasEntryPointMethod()) { // not in entry point method
							// Math.random() is uniform in [0,1), so about one call in ten is
							// sampled. A sampled call marks the sub path so later custom-service
							// methods in it also read memory, and it also asks for a reading on
							// exit.
							if (Math.random() < 0.1) {
								allocatedMemory = ThreadAllocatedMemory.get();
								tag.subPath.captureAllocatedMemoryForCustomServices();
								captureAllocatedMemoryOnExit();
							}
						} else if (FlagUtil.isFlagActive(sensors, SensorConstants.FLAG_CUSTOM_SERVICE) && tag.subPath.isCaptureAllocatedMemoryForCustomServices()) {
							// After a sampled call has marked the sub path, each custom-service
							// method in it reads memory, with no sampling.
							allocatedMemory = ThreadAllocatedMemory.get();
							captureAllocatedMemoryOnExit();
						}
					}

					final boolean hasEntered = tag.subPath.methodEnter(methodHashId, serialNo, allocatedMemory);
					if (hasEntered) {
						// After a successful entry, the tag takes this method's delegation group;
						// later MethodEnter calls compare against it.
						if (tag.getCurrentDelegationGroupId() != delegationGroupId) {
							if (DebugFlags.debugIntrospectionJava) {
								Logger.logDebug("default   ", Logger.Padding.INFO, "Setting current delegation group ID to " + delegationGroupId);
							}
							tag.setCurrentDelegationGroupId(delegationGroupId);
						}
					} else {
						if (DebugFlags.debugIntrospectionJava) {
							Logger.logDebug("default   ", Logger.Padding.ABORT, "Recording method entry event failed");
						}
					}

					return hasEntered;
				} finally {
					// Runs on every path, including the early returns above, so captured arguments
					// never carry over to the next event on this tag.
					tag.valueCapturingState.clearCapturedArguments();
				}
			}
		});
	}

	@IntrospectionCall
	public static void MethodExit(final long sensors, final Object tagO,
								  final long defaultTransformerSensors, final int serialNo) {
		Logger.traceMethodCall(DefaultSensor.get(), DefaultIntrospection.class, "MethodExit");
		methodExitOrException(sensors, tagO, defaultTransformerSensors, serialNo, false, null);
	}

	@IntrospectionCall
	public static void MethodException(final long sensors, final Object tagO,
									   final long defaultTransformerSensors, final int serialNo, final Throwable retValue) {
		Logger.traceMethodCall(DefaultSensor.get(), DefaultIntrospection.class, "MethodException");
		methodExitOrException(sensors, tagO, defaultTransformerSensors, serialNo, true, retValue);
	}

	/**
	 * isException selects whether handleMethodExit records an exception or a normal exit;
	 * exception is null for a normal exit.
	 */
	private static void methodExitOrException(final long sensors, final Object tagO,
											  final long defaultTransformerSensors, final int serialNo, final boolean isException, final Throwable exception) {
		if (DebugFlags.debugIntrospectionJava) {
			Logger.logDebugF("default   ", Logger.Padding.INFO, "method=%s, sensors=%s, defaultTransformerSensors=%s, serialNo=%d, isException=%b",
					getCallingApplicationMethod(tagO), Sensor.getActiveSensorsAsString(sensors), Sensor.getActiveSensorsAsString(defaultTransformerSensors), serialNo, isException);
		}

		if (sensors == 0) {
			if (DebugFlags.debugIntrospectionJava) {
				Logger.logDebugF("default   ", Logger.Padding.ABORT, "Aborting because all sensors are disabled (sensors == 0)");
			}
			return;
		}

		instance.introspectWithoutCheckingSensorFlag(sensors, tagO, new IntrospectionDelegate() {
			@Override
			public void run(TraceTag tag) {
				if ((sensors & defaultTransformerSensors) == 0) {
					if (DebugFlags.debugIntrospectionJava) {
						Logger.logDebugF("default   ", Logger.Padding.ABORT, "Aborting because no sensor that required default transformer is active");
					}
					// Even with no default-transformer sensor active, an aborted flag at the sub
					// path entry point still ends the path, so it does not stay open.
					if (FlagUtil.isFlagActive(sensors, SensorConstants.FLAG_ABORTED) && tag.subPath.isSubPathEntryPoint(serialNo)) {
						// ensure on entry-points that the SubPath is completed
						tag.subPath.endPath(serialNo);
					}
					return;
				}

				try {
					handleMethodExit(sensors, serialNo, isException, exception, tag);
				} finally {
					tag.valueCapturingState.clearCapturedArguments();
				}
			}
		});
	}

	/**
	 * Returns true only when the exit or exception event was recorded and, at an entry point, the
	 * path also ended. It returns false when no sub path was started or when the method was
	 * suspended for async work.
	 */
	public static boolean handleMethodExit(final long sensors, final int serialNo, final boolean isException, final Throwable exception, final TraceTag tag) {
		if (!tag.isSubPathStarted()) { // ensure that SubPath has been started
			if (DebugFlags.debugIntrospectionJava) {
				Logger.logDebug("default   ", Logger.Padding.ABORT, "Aborting due to !tag.isSubPathStarted()");
			}
			return false;
		}

		long threadAllocatedBytes = CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE;
		// Memory is read only when the allocated-memory flag is set in sensors; otherwise the
		// unavailable marker goes into the event.
		if (FlagUtil.isFlagActive(sensors, SensorConstants.FLAG_ALLOCATED_MEMORY)) {
			threadAllocatedBytes = ThreadAllocatedMemory.get();
		}

		final boolean subPathEntryPoint = tag.subPath.isSubPathEntryPoint(serialNo);
		if (subPathEntryPoint) {
			final SubPathReference subPathRef = tag.subPath.getSubPathRef();
			// Locking the reference makes the async-active check and the suspend marking one step
			// for threads that share it. While async work is active, the entry point is suspended
			// instead of exited, and the path is not ended here.
			synchronized (subPathRef) {
				if (!subPathRef.isAsyncActive()) {
					// proceed without setting asyncSuspended
				} else {
					tag.subPath.methodSuspend(serialNo, threadAllocatedBytes);
					subPathRef.markAsyncSuspended();
					return false;
				}
			}
		}

		boolean methodWasExitOk;
		if (isException) {
			if (DebugFlags.debugIntrospectionJava) {
				Logger.logDebug("default   ", Logger.Padding.SUCCESS, "Recording method exception event");
			}
			// A null exception is only logged; the exception event is still recorded, just without
			// an exception attachment.
			if (exception == null && DebugFlags.debugIntrospectionJava) {
				Logger.logDebug("default   ", "Captured exception was null!");
			}
			if (exception != null) {
				ExceptionAttachmentWriter.writeCapturedException(
						tag, serialNo, exception, 2);
			}
			methodWasExitOk = tag.subPath.methodException(serialNo, threadAllocatedBytes);
		} else {
			if (DebugFlags.debugIntrospectionJava) {
				Logger.logDebug("default   ", Logger.Padding.SUCCESS, "Recording method exit event");
			}
			// The captured return value is attached before the exit event; the caller clears
			// captured values afterwards.
			tag.valueCapturingState.createReturnValueAttachment(tag.subPath, serialNo);
			methodWasExitOk = tag.subPath.methodExit(serialNo, threadAllocatedBytes);
		}

		// Stays true for methods that are not the entry point, so their result depends only on the
		// exit event.
		boolean pathEndWasOk = true;
		if (subPathEntryPoint) {
			if (DebugFlags.debugIntrospectionJava) {
				Logger.logDebug("default   ", Logger.Padding.SUCCESS, "Ending current sub path");
			} else if (DebugFlags.debugAgentCoreJava || tag.subPath.hasLoggedStart) {
				Logger.traceMethodCall("default   ", DefaultIntrospection.class, "handleMethodExit", tag);
				Logger.logDebug("default   ", Logger.Padding.SUCCESS, "Ending current sub path");
			}
			pathEndWasOk = tag.subPath.endPath(serialNo);
		}

		return methodWasExitOk && pathEndWasOk;
	}

	@IntrospectionCall
	public static int DelegationGroupEnter(final Object tagO) {
		Logger.traceMethodCall(DefaultSensor.get(), DefaultIntrospection.class, "DelegationGroupEnter");
		// tagO is cast without a null check, so callers must pass a TraceTag.
		final TraceTag tag = (TraceTag) tagO;

		if (DebugFlags.debugIntrospectionJava) {
			Logger.logDebug("default   ", Logger.Padding.INFO, "Remember previous delegation group id: " + tag.getCurrentDelegationGroupId());
		}
		// DelegationGroupExit writes back whatever id it receives, so passing it this value
		// restores the group that was current before.
		return tag.getCurrentDelegationGroupId();
	}

	@IntrospectionCall
	public static void DelegationGroupExit(final Object tagO, final int previousDelegationGroupId) {
		Logger.traceMethodCall(DefaultSensor.get(), DefaultIntrospection.class, "DelegationGroupExit");
		if (DebugFlags.debugIntrospectionJava) {
			Logger.logDebug("default   ", Logger.Padding.INFO, "Restored previous delegation group id: " + previousDelegationGroupId);
		}
		final TraceTag tag = (TraceTag) tagO;

		tag.setCurrentDelegationGroupId(previousDelegationGroupId);
	}

	/**
	 * Used only in debug logs. Walks the current stack to the first frame whose class is not an
	 * agent class and returns its simple class name and method, so com.example.Foo.bar becomes
	 * Foo.bar. Returns "<unknown>" for a null tag or when every frame belongs to the agent.
	 */
	private static String getCallingApplicationMethod(final Object tagO) {
		final TraceTag tag = (TraceTag) tagO;
		if (tag != null) {
			final boolean wasIntrospecting = tag.isIntrospecting();
			// The tag's introspecting state is set while the stack is read; the finally block puts
			// back the previous value.
			tag.setIntrospecting(true);

			try {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				if (stackTrace != null) {
					for (int i = 2; i < stackTrace.length; i++) { // starting at 2 to skip getStackTrace and getCallingApplicationMethod
						String className = stackTrace[i].getClassName();
						if (!Agent.isAgentClass(className)) {
							int sep = className.lastIndexOf('.');
							if (sep != -1) {
								className = className.substring(sep + 1);
							}
							return className + '.' + stackTrace[i].getMethodName();
						}
					}
				}
			} finally {
				tag.setIntrospecting(wasIntrospecting);
			}
		}

		return "<unknown>";
	}

	/**
	 * One pending call recorded on entry. serialNo matches it to its exit, and instance may still
	 * hold a {0} placeholder, which the exit fills with the return value.
	 */
	private static class CustomExternalServiceCall {
		public int serialNo;
		public String service;
		public String instance;
	}

	/**
	 * For each thread we need to store the seen CustomExternalServiceCalls.
	 * Otherwise we cannot close multiple CustomExternalServiceCalls with the same method/line.
	 */
	private static final ThreadLocal<Stack<CustomExternalServiceCall>> customExternalServiceCalls = new ThreadLocal<Stack<CustomExternalServiceCall>>() {
		@Override
		protected Stack<CustomExternalServiceCall> initialValue() {
			// Each thread gets its own empty stack, so an exit finds only entries recorded on its
			// own thread.
			return new Stack<CustomExternalServiceCall>();
		}
	};

	@IntrospectionCall
	public static void EnterCustomExternalServiceCall(final long sensors, final Object tagO, final int serialNo,
													  final String method, final String service, final String instance) {
		Logger.traceMethodCall(DefaultSensor.get(), DefaultIntrospection.class, "EnterCustomExternalServiceCall");

		DefaultIntrospection.instance.introspect(sensors, tagO, new IntrospectionDelegate() {
			@Override
			public void run(TraceTag tag) {
				final Stack<CustomExternalServiceCall> calls = customExternalServiceCalls.get();
				// The stack can grow to 101 entries; after that, new calls are dropped and nothing
				// is pushed for them.
				if (calls.size() > 100) { // More than 100 calls on the stack. Give up.
					if (DefaultSensor.get().isDebug()) {
						Logger.logDebug("default   ", Logger.Padding.ABORT, "CustomExternalCalls stack too big, ignoring");
					}
					return;
				}

				// create a replacer and replace the {0} and {n} values
				final VariableReplacer replacer = new VariableReplacer() {
					@Override
					protected String replaceToken(String token) {
						if ("service".equals(token)) {
							return service;
						} else if ("method".equals(token)) {
							return method;
						} else if ("0".equals(token)) { // not possible, instance is the result of the method call
							return null;
						}

						try {
							final int argumentIndex = Integer.parseInt(token) - 1; // {1} corresponds to arguments[0]
							final int captureIndex = tag.valueCapturingState.findCaptureIndex(argumentIndex);
							return captureIndex >= 0 ? tag.valueCapturingState.getCapturedAnyAsString(captureIndex) : "";
						} catch (NumberFormatException nfe) {
							if (DefaultSensor.get().isDebug()) {
								Logger.logDebugF("default   ", Logger.Padding.ABORT, "CustomExternalCalls %s is not a valid argument index", token);
							}
							return "";
						}
					}
				};

				final CustomExternalServiceCall call = new CustomExternalServiceCall();
				call.serialNo = serialNo;
				call.service = service;
				call.instance = replacer.replaceVariables(instance);
				calls.push(call);
			}
		});
	}

	@IntrospectionCall
	public static void ExitCustomExternalServiceCall(final long sensors, final Object tagO, final int serialNo) {
		Logger.traceMethodCall(DefaultSensor.get(), DefaultIntrospection.class, "ExitCustomExternalServiceCall");

		instance.introspect(sensors, tagO, new IntrospectionDelegate() {
			@Override
			public void run(TraceTag tag) throws Exception {
				final Stack<CustomExternalServiceCall> calls = customExternalServiceCalls.get();
				if (calls.size() == 0) { // Stack is empty. Ignore.
					if (DefaultSensor.get().isDebug()) {
						Logger.logDebugF("default   ", Logger.Padding.ABORT, "CustomExternalCalls stack empty");
					}
					return;
				}

				// Usually the top entry belongs to this exit. If not, the stack is searched
				// downward for this serialNo, and the match is popped together with everything
				// above it. For example, serials [3,5,7] with 7 on top and an exit for 5 leave
				// [3].
				CustomExternalServiceCall call = calls.pop();
				if (call.serialNo != serialNo) { // this was not our call

					calls.push(call); // put the old one back
					call = null; // assume the worst!
					// Starts at size-2 because the top entry was already checked.
					for (int i = calls.size() - 2; i >= 0; i--) {
						if (calls.get(i).serialNo == serialNo) { // found, pop everything between
							while (true) {
								call = calls.pop();
								if (call.serialNo == serialNo) {
									break;
								}
							}
							break;
						}
					}

					// No entry has this serialNo, so the stack stays as it was and no attachment
					// is created.
					if (call == null) {
						// unable to repair stack
						if (DefaultSensor.get().isDebug()) {
							Logger.logDebugF("default   ", Logger.Padding.ABORT, "CustomExternalCalls stack repair failed");
						}
						return; // give up
					}
				}

				// On exit only {0} is filled, from the captured value that findCaptureIndex(-1)
				// locates; any other token becomes an empty string.
				final VariableReplacer replacer = new VariableReplacer() {
					@Override
					protected String replaceToken(String token) {
						if (!"0".equals(token)) {
							return ""; // not supported
						}

						final int captureIndex = tag.valueCapturingState.findCaptureIndex(-1);
						if (captureIndex < 0) {
							return "";
						}

						return tag.valueCapturingState.getCapturedAnyAsString(captureIndex);
					}
				};

				// patch instance using captured return value
				call.instance = replacer.replaceVariables(call.instance);

				if (DefaultSensor.get().isDebug()) {
					Logger.logDebugF("default   ", Logger.Padding.SUCCESS, "Creating CustomExternalCallAttachment (%s, %s)",
							call.service, call.instance);
				}

				// The attachment goes on this serialNo's node in the current sub path and carries
				// the service and resolved instance names.
				AttachmentBuilder attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_CUSTOM_EXTERNAL_CALL);
				attachment.setCachedString(AttachmentConstants.CUSTOM_EXTERNAL_CALL_SERVICE_NAME, call.service);
				attachment.setCachedString(AttachmentConstants.CUSTOM_EXTERNAL_CALL_INSTANCE_NAME, call.instance);
			}
		});
	}
}

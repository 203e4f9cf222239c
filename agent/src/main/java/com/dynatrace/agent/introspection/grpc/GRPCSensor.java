/*
 * Holds the single shared gRPC sensor and the per-thread client state that gRPC instrumentation
 * reads by trace tag. The constructor registers the sensor's key, flag, id and a fixed-width log
 * label. Debug output follows a global debug flag, and client state is created on demand through
 * the thread-local field.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;

/**
 * sensor that instruments gRPC calls
 */
public final class GRPCSensor extends Sensor {

  /**
   * Created when the class loads; get() and getClientState both go through this one instance.
   */
  private static final GRPCSensor instance = new GRPCSensor();

  public GRPCSensor() {
    super(SensorConstants.KEY_JAVA_GRPC, SensorConstants.FLAG_GRPC, SensorConstants.SENSOR_ID_GRPC, "grpc      ");
  }

  @Override
  public boolean isDebug() {
    return DebugFlags.debugGRPCIntrospectionJava;
  }

  public static GRPCSensor get() {
    return instance;
  }

  private final SensorStateThreadLocal<GRPCClientState> clientState =
      new SensorStateThreadLocal<GRPCClientState>() {

        @Override
        public GRPCClientState initialValue() {
          return new GRPCClientState();
        }
      };

  /**
   * Static entry point, so hooks can reach client state without holding a sensor reference.
   */
  public static GRPCClientState getClientState(final TraceTag tag) {

    return instance.clientState.getOrCreate(tag);
  }
}

/*
 * Provides one shared sensor for AMQP receive entry points, reached through get() by the
 * introspection wrapper, together with per-thread ReceiveEntrypointState objects looked up per tag
 * through getState.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.states.SensorStateThreadLocal;

/**
 * Singleton sensor with flag 1L << 20; its per-thread receive state is created lazily for each
 * tag.
 */
final class AmqpReceiveEntrypointSensor extends Sensor {
  /**
   * Built during class initialization; the private constructor leaves get() as the only way to
   * reach it.
   */
  private static final AmqpReceiveEntrypointSensor instance = new AmqpReceiveEntrypointSensor();
  private static final SensorStateThreadLocal<ReceiveEntrypointState> state = new SensorStateThreadLocal<ReceiveEntrypointState>() {
    @Override
    public ReceiveEntrypointState initialValue() {
      // Each thread and tag starts with a fresh, empty state.
      return new ReceiveEntrypointState();
    }
  };

  public static AmqpReceiveEntrypointSensor get() {
    return instance;
  }

  /**
   * Any state missing for this tag comes from the initialValue override above.
   */
  public static ReceiveEntrypointState getState(TraceTag tag) {
    return state.getOrCreate(tag);
  }

  private AmqpReceiveEntrypointSensor() {
    super(SensorConstants.KEY_JAVA_AMQPRECEIVEENTRYPOINT, SensorConstants.FLAG_AMQPRECEIVEENTRYPOINT, SensorConstants.SENSOR_ID_AMQPRECEIVEENTRYPOINT, "amqprecvep");
  }

  @Override
  public boolean isDebug() {
    // Switches on the wrapper's method-call tracing for this sensor.
    return DebugFlags.debugAmqpReceiveEntrypointIntrospectionJava;
  }

}

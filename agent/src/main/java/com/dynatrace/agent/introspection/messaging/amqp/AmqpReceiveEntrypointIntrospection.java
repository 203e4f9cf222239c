/*
 * Passes the enter and exit of an AMQP receive entrypoint to the shared ReceiveEntrypointUtil
 * logic. Each call looks up the tag's ReceiveEntrypointState through AmqpReceiveEntrypointSensor
 * again rather than keeping it between calls.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointUtil;

public final class AmqpReceiveEntrypointIntrospection {

  public IntrospectionResult OnReceiveEntryPointEnter(
      final TraceTag tag,
      final int receiveEntrypoint) {
    final ReceiveEntrypointState state = AmqpReceiveEntrypointSensor.getState(tag);
    // Only the enter path hands the tag itself to the utility and returns its result; exit gets
    // just the entrypoint number, sensor and state.
    return ReceiveEntrypointUtil.OnReceiveEntrypointEnter(receiveEntrypoint, tag, AmqpReceiveEntrypointSensor.get(), state);
  }

  public void OnReceiveEntryPointExit(final TraceTag tag,
      final int receiveEntrypoint) {
    final ReceiveEntrypointState state = AmqpReceiveEntrypointSensor.getState(tag);
    ReceiveEntrypointUtil.OnReceiveEntrypointExit(receiveEntrypoint, AmqpReceiveEntrypointSensor.get(), state);
  }
}

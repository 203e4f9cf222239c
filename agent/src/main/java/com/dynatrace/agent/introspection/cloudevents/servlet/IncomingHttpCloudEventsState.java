/*
 * Sensor state holding an entry point tracker, the in-progress cloud event builder and the request
 * and response body contexts. reset clears the three mutable references but keeps the same
 * tracker.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.cloudevents.IncomingHttpCloudEvents;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

final class IncomingHttpCloudEventsState extends SensorState {
    final EntryPointTracker entryPoint = new EntryPointTracker();
    IncomingHttpCloudEvents.EventBuilder cloudEventBuilder;
    RequestBodyContext requestBodyContext;

    ResponseBodyContext responseBodyContext;

    void reset() {
        cloudEventBuilder = null;
        responseBodyContext = null;
        requestBodyContext = null;
    }
    
}

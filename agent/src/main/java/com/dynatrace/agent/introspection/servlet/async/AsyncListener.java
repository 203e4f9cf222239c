/*
 * Callbacks for the four servlet async events, each taking the listener proxy and the untyped
 * AsyncEvent, so the agent needs no servlet API types at compile time.
 */
package com.dynatrace.agent.introspection.servlet.async;

public interface AsyncListener {

    void onComplete(Object proxy, Object  asyncEvent) throws Exception;
    void onTimeout(Object proxy, Object asyncEvent) throws Exception;
    void onError(Object proxy, Object asyncEvent) throws Exception;
    void onStartAsync(Object proxy, Object asyncEvent) throws Exception;

}

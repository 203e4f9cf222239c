/*
 * Wraps a downstream Reactor subscriber and forwards every signal to it. On onSubscribe, a local
 * async uplink is recorded from the subscribing thread's traced path. onNext, onError and
 * onComplete each run the downstream call inside withActivePath, which can start a local path from
 * that uplink on the thread that delivers the signal. The onNext counter and a fixed deadline
 * limit how long this link is continued. Terminal signals clear the uplink after forwarding.
 */
package com.dynatrace.agent.introspection.reactor3;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.Introspection;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.util.context.Context;

@SuppressWarnings("all")
public class TracingReactorSubscriber<T> implements CoreSubscriber<T> {
    private final long timeoutThreshold;
    private final Subscriber<? super T> subscriber;

    private final Context context;

    /**
     * Stays NO_LINK until handleOnSubscribe inserts a link, and internalFinish sets it to 0L.
     */
    private long localAsyncUplink = Links.NO_LINK;

    /**
     * Reset to 0 when the uplink is set. The path check passes while the count is at most the
     * configured maximum, so with a maximum of 3, onNext calls 1 to 3 continue the path and the
     * 4th finishes it.
     */
    private int onNextCounter;

    public TracingReactorSubscriber(final Subscriber<? super T> subscriber, Context ctx) {
        this.subscriber = subscriber;
        this.context = ctx;
        // The deadline counts from construction, not from subscription. With a 5000 ms option, a
        // signal arriving more than 5000 ms after the wrapper was created finishes the link.
        this.timeoutThreshold = System.currentTimeMillis() + AgentOptions.optionReactorOnNextTimeoutMillisJava;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        // The uplink is recorded before forwarding, so signals emitted synchronously during the
        // downstream onSubscribe can already continue the path.
        ReactorThreadingIntrospection.handleOnSubscribe(this, subscription);

        // Forward the original subscription.
        subscriber.onSubscribe(subscription);
    }

    @Override
    public void onNext(T o) {
        // Incremented before the path check, so the current onNext counts toward the limit.
        ++onNextCounter;
        withActivePath("onNext", () -> {
            subscriber.onNext(o);
        });
    }

    @Override
    public void onError(Throwable throwable) {
        withActivePath("onError", () -> {
            subscriber.onError(throwable);
        });

        // Finished only after forwarding, so the terminal signal itself can still continue the
        // path.
        ReactorThreadingIntrospection.internalFinish(this);
    }

    @Override
    public void onComplete() {
        withActivePath("onComplete", () -> subscriber.onComplete());

        ReactorThreadingIntrospection.internalFinish(this);
    }

    @Override
    public Context currentContext() {
        return context;
    }

    private void withActivePath(final String name, Runnable runnable) {
        // Mimic a method entry here for the current subscriber.
        long sensors = Introspection.CheckSensors(ReactorThreadingIntrospection.THREADING_SENSOR_FLAG);
        Object tagObject = Introspection.CheckTag(sensors);
        int serialNo = Introspection.CreateSerialNo(tagObject);

        // The returned flags drop the threading sensor when no local path was started, and
        // MethodExit or MethodException receives these adjusted flags.
        sensors = ReactorThreadingIntrospection.handleStartOrContinuePath(
                sensors,
                tagObject,
                serialNo,
                this,
                name);

        try {
            runnable.run();

            if (tagObject != null) {
                DefaultIntrospection.MethodExit(sensors,
                                                tagObject,
                                                ReactorThreadingIntrospection.THREADING_SENSOR_FLAG,
                                                serialNo);
            }
        } catch (Throwable exception) {
            if (tagObject != null) {
                DefaultIntrospection.MethodException(sensors,
                                                     tagObject,
                                                     ReactorThreadingIntrospection.THREADING_SENSOR_FLAG,
                                                     serialNo,
                                                     exception);
            }
            // The exception is rethrown unchanged after being recorded, so downstream failures
            // still reach the caller.
            throw exception;
        }
    }

    public long getLocalAsyncUplink() {
        return localAsyncUplink;
    }

    public void setLocalAsyncUplink(long localAsyncUplink) {
        this.localAsyncUplink = localAsyncUplink;
    }

    public int getOnNextCounter() {
        return onNextCounter;
    }

    public void setOnNextCounter(final int onNextCounter) {
        this.onNextCounter = onNextCounter;
    }

    public long getTimeoutThreshold() {
        return timeoutThreshold;
    }
}

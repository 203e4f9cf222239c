/*
 * Drives native event builders that assemble cloud events from data gathered at instrumentation
 * stages. A ConfigBuilder registers data sources per stage and is finished into an EventFactory,
 * and the factory creates EventBuilders that each hold a native pointer. processStages asks the
 * native side for the next binding of the current stage and hands it to a DataProvider. The
 * provider answers through a DataSink, which feeds the value back to the builder and updates its
 * status. Open builders sit in a bounded queue, and exceeding the bound closes the oldest one.
 */
package com.dynatrace.agent.cloudevents;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class CloudEvents {

    private final CloudEventsNative cloudEventsNative;
    private final EventBuilderQueue queue;
    /**
     * Static, so the count is shared across all instances; incrementAndGet yields 1 to 99 below
     * the limit, so at most 99 warnings are ever logged while counting continues.
     */
    private static final AtomicInteger numLoggedWarnings = new AtomicInteger(0);

    public CloudEvents() {
        // The default bound on concurrently open builders comes from the agent options.
        this(AgentOptions.optionMaxNumConcurrentCloudEventBuildersJava);
    }

    public CloudEvents(long maxNumConcurrentEventBuilders) {
        cloudEventsNative = new CloudEventsNative();
        this.queue = new EventBuilderQueue(maxNumConcurrentEventBuilders);
    }

    /**
     * Counts builders still in the queue, that is, created and neither closed nor evicted.
     */
    int getNumActiveEventBuilders() {
        return queue.getSize();
    }

    public ConfigBuilder createConfig(String sensorKey) {
        // Data sources are added to this native config through the returned ConfigBuilder before
        // finish turns it into a factory.
        long configPtr = cloudEventsNative.createConfig(sensorKey);
        return new ConfigBuilder(configPtr);
    }

    public class ConfigBuilder {
        private final long configPtr;

        public ConfigBuilder(long configPtr) {
            this.configPtr = configPtr;
        }

        public long addDataSource(long stage, String dataSourceName) {
            return cloudEventsNative.addDataSource(configPtr, stage, dataSourceName);
        }

        public EventFactory finish() {
            long eventFactoryPtr = cloudEventsNative.finishConfig(configPtr);
            return new EventFactory(eventFactoryPtr);
        }
    }

    public class EventFactory {
        private final long eventFactoryPtr;

        public EventFactory(long eventFactoryPtr) {
            this.eventFactoryPtr = eventFactoryPtr;
        }

        public EventBuilder createEventBuilder(boolean verboseLogging) {
            // A zero pointer means the native side created no builder; null is returned and
            // nothing is enqueued.
            long eventBuilderPtr = cloudEventsNative.createBuilder(eventFactoryPtr, verboseLogging);
            if (eventBuilderPtr == 0) {
                return null;
            }
            EventBuilder res = new EventBuilder(eventFactoryPtr, eventBuilderPtr);
            // Pushing can close the oldest open builder. With a bound of 2, A and B open, creating
            // C gives queue C, B, A with size 3, so A is closed and removed. With a bound of 0,
            // the new builder closes itself here and is returned already closed.
            queue.push(res);
            return res;
        }
    }

    public class EventBuilder {
        private final long eventFactoryPtr;
        private final long eventBuilderPtr;
        /**
         * Set once by close; afterwards close does nothing and the status methods return the final
         * status without native calls.
         */
        private boolean isClosed;
        /**
         * Links within EventBuilderQueue: prev points toward the head and next toward the tail.
         * They change only under the queue's monitor.
         */
        private EventBuilder next;
        private EventBuilder prev;
        private CloudEventStatus eventStatus;
        private String id; // only valid if eventStatus == eventCreated

        private EventBuilder(long eventFactoryPtr, long eventBuilderPtr) {
            // Every builder starts out waiting for data.
            this.eventStatus = CloudEventStatus.needsData;
            this.eventFactoryPtr = eventFactoryPtr;
            this.eventBuilderPtr = eventBuilderPtr;
        }

        public synchronized boolean isClosed() {
            return this.isClosed;
        }

        /**
         * A builder still waiting for data counts as discarded, while a created event keeps its
         * status and ID. The monitors are taken in the order builder then queue, because remove
         * synchronizes on the queue while this monitor is held.
         */
        public synchronized void close() {
            if (isClosed) {
                return;
            }
            if (eventStatus == CloudEventStatus.needsData) {
                eventStatus = CloudEventStatus.eventDiscarded;
            }
            cloudEventsNative.releaseBuilder(eventBuilderPtr);
            isClosed = true;
            queue.remove(this);
        }

        /**
         * Answers false without a native call once the builder is closed or its event is settled,
         * so callers can skip gathering that stage's data.
         */
        public synchronized boolean needsDataFromStage(int stageBit) {
            if (isClosed) {
                return false;
            }
            if (eventStatus != CloudEventStatus.needsData) {
                return false;
            }
            return cloudEventsNative.needsDataFromStage(eventBuilderPtr, stageBit);
        }

        /**
         * Pulls the bindings of the given stage one at a time and feeds each one to dataProvider.
         * It stops when the native side has none left or when the status leaves needsData; in the
         * latter case the builder closes itself. A closed builder just returns its final status.
         */
        public synchronized CloudEventStatus processStages(long stageBit, DataProvider dataProvider) {
            if (isClosed) {
                return eventStatus;
            }

            cloudEventsNative.setCurrentStage(eventFactoryPtr, eventBuilderPtr, stageBit);

            CloudEventsNative.Binding prevBinding = null;
            while (true) {
                CloudEventsNative.Binding nextBinding = cloudEventsNative.getNextBindingForCurrentStage(eventFactoryPtr, eventBuilderPtr);
                // No further binding for this stage; the builder stays open for later stages.
                if (nextBinding == null) {
                    return eventStatus;
                }

                // Getting the same binding ID twice in a row throws, so the loop cannot keep
                // handing one binding to the provider.
                if (prevBinding != null && prevBinding.bindingId == nextBinding.bindingId) {
                    throw new IllegalStateException();
                }

                // The DataSink calls back into provideString, provideLong or notProvidable on this
                // builder, which may change eventStatus before provide returns.
                dataProvider.provide(nextBinding.dataSourceId, nextBinding.extractorExpression, new DataSink(this, nextBinding.bindingId));
                if (eventStatus != CloudEventStatus.needsData) {
                    // The call is legal here because Java monitors are reentrant and this thread
                    // already holds the builder's monitor.
                    close();
                    return eventStatus;
                }
                prevBinding = nextBinding;
            }
        }

        /**
         * These three callbacks take no lock of their own; DataSink calls them from inside
         * DataProvider.provide, while processStages holds this builder's monitor.
         */
        void provideString(long bindingId, String value) {
            int status = cloudEventsNative.provideString(eventBuilderPtr, bindingId, value);
            updateEventStatus(status);
        }

        void provideLong(long bindingId, long value) {
            int status = cloudEventsNative.provideLong(eventBuilderPtr, bindingId, value);
            updateEventStatus(status);
        }

        void notProvidable(long bindingId) {
            int status = cloudEventsNative.notProvidable(eventBuilderPtr, bindingId);
            updateEventStatus(status);
        }

        /**
         * Negative codes are errors: -3 logs error code 3 and leaves the status unchanged.
         * Non-negative codes become the status by ordinal, so 2 gives eventDiscarded and 5 throws
         * IllegalArgumentException.
         */
        private void updateEventStatus(int status) {
            if (status < 0) {
                if (numLoggedWarnings.incrementAndGet() < 100) {
                    Logger.log(Logger.LogLevel.WARNING, "cloudevent", "provideXY returned errorcode " + (-status));
                }
            } else {
                eventStatus = CloudEventStatus.fromInteger(status);
            }
            // The ID is fetched from native code once, the first time the status is eventCreated,
            // and kept so getId still works after close.
            if (eventStatus == CloudEventStatus.eventCreated && id == null) {
                id = cloudEventsNative.getId(eventBuilderPtr);
            }
        }

        /**
         * Hands a whole HTTP body to the native side for the given stage instead of pulling
         * bindings. Unlike processStages, it does not close the builder when the status settles.
         */
        public synchronized CloudEventStatus provideHttpContent(long stageBit, String httpContentType, String httpContent) {
            if (isClosed) {
                return eventStatus;
            }
            int status = cloudEventsNative.provideHttpContent(eventBuilderPtr, stageBit, httpContentType, httpContent);
            updateEventStatus(status);
            return eventStatus;
        }

        public synchronized String getId() {
            // Throws for discarded and still-pending events alike; only a created event has an ID.
            if (eventStatus != CloudEventStatus.eventCreated) {
                throw new IllegalStateException();
            }
            return id;
        }
    }

    /**
     * Ties one binding ID to its builder, so a DataProvider answers exactly that binding; each
     * call updates the builder's status.
     */
    public class DataSink {
        private final EventBuilder eventBuilder;
        private final long bindingId;

        public DataSink(EventBuilder eventBuilder, long bindingId) {
            this.eventBuilder = eventBuilder;
            this.bindingId = bindingId;
        }

        public void provideString(String value) {
            eventBuilder.provideString(bindingId, value);
        }

        public void provideLong(long value) {
            eventBuilder.provideLong(bindingId, value);
        }

        public void notProvidable() {
            eventBuilder.notProvidable(bindingId);
        }
    }

    /**
     * Intrusive doubly linked list of open builders, newest at head and oldest at tail, with a
     * size counter. Every list change happens under this object's monitor.
     */
    private static class EventBuilderQueue {
        private final long maxNumConcurrentEventBuilders;
        private EventBuilder head;
        private EventBuilder tail;
        private int size;

        public EventBuilderQueue(long maxNumConcurrentEventBuilders) {
            this.maxNumConcurrentEventBuilders = maxNumConcurrentEventBuilders;
        }

        private void push(EventBuilder eventBuilder) {
            if (eventBuilder == null) {
                throw new IllegalArgumentException();
            }

            EventBuilder toBeRemoved = null;
            synchronized (this) {
                pushInternal(eventBuilder);
                // Each push adds one builder, so evicting only the tail brings size back to the
                // bound.
                if (size > maxNumConcurrentEventBuilders) {
                    toBeRemoved = tail;
                }
            }

            // close has to be called outside synchronized, otherwise we can get into dead locks
            if (toBeRemoved != null) {
                toBeRemoved.close(); // will call this.remove(toBeRemoved) at the end
            }
        }

        private void pushInternal(EventBuilder eventBuilder) {
            // Both ends are null only when the list is empty; the first builder becomes both head
            // and tail.
            if (head == null && tail == null) {
                tail = eventBuilder;
                head = eventBuilder;
            } else {
                EventBuilder prevHead = head;
                // New builders go in front of the current head.
                eventBuilder.next = prevHead;
                eventBuilder.prev = null;
                prevHead.prev = eventBuilder;
                head = eventBuilder;
            }

            ++size;
        }

        /**
         * Unlinks a builder using its own links, with four cases: sole element, head, tail and
         * interior. It then clears the builder's links and decrements size.
         */
        private synchronized void remove(EventBuilder eventBuilder) {
            if (eventBuilder == null) {
                throw new IllegalArgumentException();
            }
            if (head == eventBuilder && tail == eventBuilder) {
                tail = null;
                head = null;
            } else if (head == eventBuilder) {
                head = eventBuilder.next;
                head.prev = null;
            } else if (tail == eventBuilder) {
                tail = eventBuilder.prev;
                tail.next = null;
            } else {
                // A builder that is neither head nor tail and has no links is not in this list, so
                // removing it throws.
                if (eventBuilder.prev == null && eventBuilder.next == null) {
                    throw new IllegalStateException();
                }
                eventBuilder.prev.next = eventBuilder.next;
                eventBuilder.next.prev = eventBuilder.prev;
            }

            eventBuilder.prev = null;
            eventBuilder.next = null;
            --size;
        }

        public synchronized int getSize() {
            return size;
        }
    }

    /**
     * processStages calls this once per binding. Answering before returning matters because the
     * sink callbacks rely on the builder monitor held during that call.
     */
    public interface DataProvider {
        /**
         * All provide* methods must be called before "provide" returns.
         */
        void provide(long dataSourceId, String extractorExpression, DataSink dataSink);
    }
}

/*
 * Specializes CloudEvents for incoming HTTP requests under the sensor key
 * "bizevents.http.incoming". The constructor registers nine data sources across four stages:
 * request entry, response exit, request body and response body. It then finishes the config into a
 * single EventFactory. Each EventBuilder wraps a CloudEvents.EventBuilder and maps every HTTP
 * phase to its stage bit. Body stages are either fed whole bodies through provideHttpContent or
 * skipped by answering every binding as not providable.
 */
package com.dynatrace.agent.cloudevents;

import com.dynatrace.agent.Logger;

public class IncomingHttpCloudEvents {

    /**
     * Each stage sets a distinct single bit: 0x1, 0x2, 0x4 and 0x8.
     */
    private enum Stage {
        Enter(0x1),
        Exit(0x2),
        RequestBody(0x4),
        ResponseBody(0x8);

        private final int stageBit;
        Stage(int stageBit) {
            this.stageBit = stageBit;
        }

        public int getStageBit() {
            return stageBit;
        }
    }

    public static class DataSourceIds {
        /**
         * Names passed to addDataSource; the long fields below hold the IDs returned for them.
         */
        private final static String DATASOURCE_REQUEST_METHOD = "request.method";
        private final static String DATASOURCE_REQUEST_PATH = "request.path";
        private final static String DATASOURCE_REQUEST_PARAMS = "request.parameters";
        private final static String DATASOURCE_REQUEST_HEADER = "request.headers";
        private final static String DATASOURCE_TRACE_PARENT = "traceparent";
        private final static String DATASOURCE_RESPONSE_STATUS = "response.statusCode";
        private final static String DATASOURCE_RESPONSE_HEADERS = "response.headers";
        private final static String DATASOURCE_REQUEST_BODY = "request.body";
        private final static String DATASOURCE_RESPONSE_BODY = "response.body";

        public final long requestMethod;
        public final long requestPath;
        public final long requestParameters;
        public final long requestHeaders;
        public final long traceParent;
        public final long responseStatusCode;
        public final long responseHeaders;
        public final long requestBody;
        public final long responseBody;

        /**
         * Five sources belong to Enter, two to Exit, and each body source has its own stage.
         */
        public DataSourceIds(CloudEvents.ConfigBuilder config) {
            requestMethod = config.addDataSource(Stage.Enter.getStageBit(), DATASOURCE_REQUEST_METHOD);
            requestPath = config.addDataSource(Stage.Enter.getStageBit(), DATASOURCE_REQUEST_PATH);
            requestHeaders = config.addDataSource(Stage.Enter.getStageBit(), DATASOURCE_REQUEST_HEADER);
            requestParameters = config.addDataSource(Stage.Enter.getStageBit(), DATASOURCE_REQUEST_PARAMS);
            traceParent = config.addDataSource(Stage.Enter.getStageBit(), DATASOURCE_TRACE_PARENT);
            responseStatusCode = config.addDataSource(Stage.Exit.getStageBit(), DATASOURCE_RESPONSE_STATUS);
            responseHeaders = config.addDataSource(Stage.Exit.getStageBit(), DATASOURCE_RESPONSE_HEADERS);
            requestBody = config.addDataSource(Stage.RequestBody.getStageBit(), DATASOURCE_REQUEST_BODY);
            responseBody = config.addDataSource(Stage.ResponseBody.getStageBit(), DATASOURCE_RESPONSE_BODY);
        }
    }

    public static final String VALUE_SEPARATOR = ",";

    private final CloudEvents.EventFactory eventFactory;
    private final DataSourceIds dataSourceIds;

    /**
     * Data sources must be registered before config.finish, which is why DataSourceIds is built
     * between createConfig and finish.
     */
    public IncomingHttpCloudEvents(CloudEvents cloudEvents) {
        Logger.logInfo("cloudevent", "Creating config for incoming HTTP cloud events");
        CloudEvents.ConfigBuilder config = cloudEvents.createConfig("bizevents.http.incoming");
        dataSourceIds = new DataSourceIds(config);
        eventFactory = config.finish();
    }

    public DataSourceIds getDataSourceIds() {
        return dataSourceIds;
    }

    /**
     * Returns null when no native builder was created. Otherwise, creating one may have evicted
     * and closed the oldest open builder in the shared queue.
     */
    public EventBuilder createEventBuilder(boolean verboseLogging) {
        CloudEvents.EventBuilder eventBuilder = eventFactory.createEventBuilder(verboseLogging);
        if (eventBuilder == null) {
            return null;
        }
        return new EventBuilder(eventBuilder);
    }

    public class EventBuilder {
        private final CloudEvents.EventBuilder eventBuilder;

        public EventBuilder(CloudEvents.EventBuilder eventBuilder) {
            this.eventBuilder = eventBuilder;
        }

        /**
         * Supplies data for the Enter stage, under which the method, path, headers, parameters and
         * traceparent sources are registered.
         */
        public CloudEventStatus enterStage(CloudEvents.DataProvider dataProvider) {
            return eventBuilder.processStages(Stage.Enter.getStageBit(), dataProvider);
        }

        public CloudEventStatus exitStage(CloudEvents.DataProvider dataProvider) {
            return eventBuilder.processStages(Stage.Exit.getStageBit(), dataProvider);
        }

        /**
         * Answers every request-body binding as not providable, for cases where the body will not
         * be read.
         */
        public CloudEventStatus skipRequestBodyStage() {
            return eventBuilder.processStages(Stage.RequestBody.getStageBit(), new NonProvidingDataProvider());
        }

        /**
         * Lets the caller read the request body only when a binding may still use it; it is false
         * once the builder is closed or the event is settled.
         */
        public boolean needsRequestBody() {
            return eventBuilder.needsDataFromStage(Stage.RequestBody.getStageBit());
        }

        /**
         * The whole body goes to the native side at once instead of through bindings. The builder
         * stays open even if this settles the event, so it remains queued until close or eviction.
         */
        public CloudEventStatus provideRequestBody(String requestContentType, String requestBody) {
            return eventBuilder.provideHttpContent(Stage.RequestBody.getStageBit(), requestContentType, requestBody);
        }

        /**
         * Same as skipRequestBodyStage, but for the response body bit.
         */
        public CloudEventStatus skipResponseBodyStage() {
            return eventBuilder.processStages(Stage.ResponseBody.getStageBit(), new NonProvidingDataProvider());
        }

        public boolean needsResponseBody() {
            return eventBuilder.needsDataFromStage(Stage.ResponseBody.getStageBit());
        }

        public CloudEventStatus provideResponseBody(String responseConentType, String responseBody) {
            return eventBuilder.provideHttpContent(Stage.ResponseBody.getStageBit(), responseConentType, responseBody);
        }

        /**
         * Throws IllegalStateException unless the event was created.
         */
        public String getId() {
            return eventBuilder.getId();
        }

        /**
         * Safe to call repeatedly; later calls do nothing.
         */
        public void close() {
            eventBuilder.close();
        }
    }

    /**
     * Marks each binding it receives as not providable, so processStages can move past every
     * binding of a skipped stage without a value.
     */
    private static class NonProvidingDataProvider implements CloudEvents.DataProvider {
        @Override
        public void provide(long dataSourceId, String extractorExpression, CloudEvents.DataSink dataSink) {
            dataSink.notProvidable();
        }
    }
}

package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.cloudevents.CloudEventStatus;
import com.dynatrace.agent.cloudevents.CloudEvents;
import com.dynatrace.agent.cloudevents.IncomingHttpCloudEvents;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Drives the stages of an incoming HTTP cloud event for a servlet request: entry (request line,
 * headers, parameters, traceparent), exit (status, response headers), then the request and the
 * response body. Each step returns the builder while the event still needs data, and null once it
 * is decided, closed or not wanted.
 */
final class ServletCloudEvents {

    private static final String LOG_PREFIX = "cloudevent";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private ServletCloudEvents() {
    }

    /**
     * Creates the event builder and feeds the entry stage. Returns null when no builder is needed or
     * the entry data already decided the event.
     */
    static IncomingHttpCloudEvents.EventBuilder enter(Request request, SubPathReference subPathRef) {
        IncomingHttpCloudEvents incomingHttpCloudEvents = Agent.getIncomingHttpCloudEvents();
        // A null builder means no event is wanted for this request, and every later stage is a
        // no-op.
        IncomingHttpCloudEvents.EventBuilder builder = incomingHttpCloudEvents.createEventBuilder(DebugFlags.debugCloudEventsIncomingHttpJava);
        if (builder == null) {
            return null;
        }
        // At entry there is no response yet, so status-code and response-header bindings are not
        // answered.
        CloudEventStatus status = builder.enterStage(new HttpDataProvider(incomingHttpCloudEvents.getDataSourceIds(), request, null, subPathRef));
        return continueOrClose(builder, status, "entry");
    }

    /**
     * Skipping can still decide the event; a decided builder is closed and null is returned.
     */
    static IncomingHttpCloudEvents.EventBuilder skipRequestBodyStage(IncomingHttpCloudEvents.EventBuilder builder) {
        return continueOrClose(builder, builder.skipRequestBodyStage(), "skipped request body");
    }

    static IncomingHttpCloudEvents.EventBuilder skipResponseBodyStage(IncomingHttpCloudEvents.EventBuilder builder) {
        return continueOrClose(builder, builder.skipResponseBodyStage(), "skipped response body");
    }

    /**
     * Feeds the exit stage; a null builder stays null.
     */
    static IncomingHttpCloudEvents.EventBuilder exit(IncomingHttpCloudEvents.EventBuilder builder, Request request, Response response,
            SubPathReference subPathRef) {
        if (builder == null) {
            return null;
        }
        CloudEventStatus status = builder.exitStage(
                new HttpDataProvider(Agent.getIncomingHttpCloudEvents().getDataSourceIds(), request, response, subPathRef));
        return continueOrClose(builder, status, "exit");
    }

    /**
     * Provides the captured request body if it is complete and still needed, otherwise skips the
     * stage.
     */
    static IncomingHttpCloudEvents.EventBuilder handleRequestBodyStage(IncomingHttpCloudEvents.EventBuilder builder, Request request,
            RequestBodyContext context) {
        // The builder is returned unchanged when no body is needed, so the caller goes on to the
        // exit and response stages.
        if (builder == null || builder.needsRequestBody() == false) {
            return builder;
        }
        // A byte capture counts as complete when its length equals Content-Length, even without
        // EOF. A string capture, or a request of unknown length (-1), needs EOF.
        String body = null;
        // A body that was skipped, reset, cut by the limit or not read to the end is not provided.
        if (context != null && context.isCapturing()
                && (context.hasReachedEof || (!context.hasBodyAsString() && context.getBodyLength() == request.getContentLength()))) {
            // Bytes are decoded with the context's charset; an unsupported charset gives null and
            // so a skipped stage.
            body = context.hasBodyAsString() ? context.getBodyAsString() : toString(context.getBody(), context.charset);
        }
        if (body == null) {
            return skipRequestBodyStage(builder);
        }
        if (DebugFlags.debugCloudEventsIncomingHttpContentJava) {
            Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "Request body:\n" + body);
        }
        // The request's own Content-Type goes along so the body can be interpreted.
        CloudEventStatus status = builder.provideRequestBody(request.getHeader("Content-Type"), body);
        return continueOrClose(builder, status, "request body");
    }

    /**
     * The last stage: provides the captured response body if still needed, otherwise skips it; the
     * builder is closed afterwards in any case.
     */
    static void handleResponseBodyStage(IncomingHttpCloudEvents.EventBuilder builder, Response response, ResponseBodyContext context) {
        if (builder == null) {
            return;
        }
        // The finally block closes the builder on every path, including the early return when no
        // body is needed and an exception from the builder.
        try {
            if (!builder.needsResponseBody()) {
                return;
            }
            String body = null;
            if (context != null && context.isCapturing()) {
                body = context.hasBodyAsString() ? context.getBodyAsString() : toString(context.getBody(), context.getCharset());
            }
            CloudEventStatus status;
            if (body == null) {
                status = builder.skipResponseBodyStage();
            } else {
                if (DebugFlags.debugCloudEventsIncomingHttpContentJava) {
                    Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "Response body:\n" + body);
                }
                status = builder.provideResponseBody(response.getContentType(), body);
            }
            // Only logged, not passed to continueOrClose, since this is the last stage and the
            // finally block closes the builder anyway.
            logStatus(builder, status, "response body");
        } finally {
            builder.close();
        }
    }

    /**
     * JSON, XML, plain text and form data, with or without parameters such as a charset.
     */
    static boolean isSupportedContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // Parameters are dropped and ROOT lowercasing keeps the result independent of the default
        // locale. For example, "Application/JSON; charset=utf-8" gives "application/json".
        String mimeType = (semicolon == -1 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
        return mimeType.equals("application/json") || mimeType.endsWith("+json")
                || mimeType.equals("application/xml") || mimeType.equals("text/xml") || mimeType.endsWith("+xml")
                || mimeType.equals("text/plain")
                || mimeType.equals("application/x-www-form-urlencoded");
    }

    /**
     * The charset parameter of a content type, without quotes; null when there is none.
     */
    static String getCharsetFromContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // parts[0] is the MIME type, so the loop starts at 1. For example, 'text/plain;
        // Charset="ISO-8859-1"' gives ISO-8859-1.
        String[] parts = contentType.split(";");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            // eq > 0 rejects a parameter with an empty name such as "=utf-8".
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                String charset = part.substring(eq + 1).trim();
                // The length check keeps a lone quote from being passed to substring(1, 0), which
                // would throw.
                if (charset.length() >= 2 && charset.startsWith("\"") && charset.endsWith("\"")) {
                    charset = charset.substring(1, charset.length() - 1);
                }
                // "charset=" and 'charset=""' both give null, which means the default charset.
                return charset.length() == 0 ? null : charset;
            }
        }
        return null;
    }

    /**
     * No charset means the default (UTF-8); otherwise the JVM must know it.
     */
    static boolean isSupportedCharset(String charset) {
        if (charset == null) {
            return true;
        }
        // Charset.isSupported throws IllegalCharsetNameException, an IllegalArgumentException, for
        // a malformed name; that counts as unsupported.
        try {
            return Charset.isSupported(charset);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Decodes with the charset, UTF-8 when null; null for no bytes or an unsupported charset.
     */
    static String toString(byte[] bytes, String charset) {
        if (bytes == null || !isSupportedCharset(charset)) {
            return null;
        }
        // forName cannot fail on an unsupported name here, because isSupportedCharset has already
        // checked it.
        return new String(bytes, Charset.forName(charset == null ? DEFAULT_CHARSET : charset));
    }

    /**
     * Any status other than needsData closes the builder and returns null. Callers must drop their
     * reference and use the returned value.
     */
    private static IncomingHttpCloudEvents.EventBuilder continueOrClose(IncomingHttpCloudEvents.EventBuilder builder, CloudEventStatus status,
            String stage) {
        logStatus(builder, status, stage);
        if (status == CloudEventStatus.needsData) {
            return builder;
        }
        builder.close();
        return null;
    }

    private static void logStatus(IncomingHttpCloudEvents.EventBuilder builder, CloudEventStatus status, String stage) {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
            // An id is printed only once the event has been created.
            Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "Status after " + stage + ": " + status
                    + (status == CloudEventStatus.eventCreated ? " (id " + builder.getId() + ")" : ""));
        }
    }

    /**
     * Answers the bindings of the entry and exit stages from the request, the response (exit only)
     * and the path. Header and parameter bindings name the header or parameter in their extractor
     * expression; several values are joined with {@link IncomingHttpCloudEvents#VALUE_SEPARATOR}.
     */
    private static final class HttpDataProvider implements CloudEvents.DataProvider {
        private final IncomingHttpCloudEvents.DataSourceIds ids;
        private final Request request;
        private final Response response;
        private final SubPathReference subPathRef;

        HttpDataProvider(IncomingHttpCloudEvents.DataSourceIds ids, Request request, Response response, SubPathReference subPathRef) {
            this.ids = ids;
            this.request = request;
            this.response = response;
            this.subPathRef = subPathRef;
        }

        @Override
        public void provide(long dataSourceId, String extractorExpression, CloudEvents.DataSink dataSink) {
            // The status code is sent as a number and only when a response exists. Otherwise the
            // id goes through the string lookup below.
            if (dataSourceId == ids.responseStatusCode && response != null) {
                dataSink.provideLong(response.getStatus());
                return;
            }
            String value = null;
            if (dataSourceId == ids.requestMethod) {
                value = request.getMethod();
            } else if (dataSourceId == ids.requestPath) {
                value = request.getRequestURI();
            } else if (dataSourceId == ids.requestHeaders && extractorExpression != null) {
                // A null or empty header enumeration leads to notProvidable.
                value = join(request.getHeaders(extractorExpression));
            } else if (dataSourceId == ids.requestParameters && extractorExpression != null) {
                String[] values = request.getParameterValues(extractorExpression);
                value = values == null ? null : join(java.util.Arrays.asList(values));
            } else if (dataSourceId == ids.traceParent && subPathRef != null) {
                value = subPathRef.getCurrentNodeContextInW3cTraceParentFormat();
            } else if (dataSourceId == ids.responseHeaders && response != null && extractorExpression != null) {
                value = join(response.getHeadersCollection(extractorExpression));
            }
            // Unknown data source ids and missing values both end as notProvidable, never as an
            // empty string.
            if (value == null) {
                dataSink.notProvidable();
            } else {
                dataSink.provideString(value);
            }
        }

        private static String join(Enumeration<String> values) {
            return values == null ? null : join(java.util.Collections.list(values));
        }

        private static String join(Collection<String> values) {
            // Empty turns into null, so an absent header or parameter reads as not providable.
            if (values == null || values.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String value : values) {
                // The separator goes only between values: ["a", "b"] becomes "a", separator, "b".
                if (sb.length() > 0) {
                    sb.append(IncomingHttpCloudEvents.VALUE_SEPARATOR);
                }
                sb.append(value);
            }
            return sb.toString();
        }
    }
}

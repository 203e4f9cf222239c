/*
 * Calls the Lambda hooks by hand around one invoke request of a v1 SDK client, in the order the
 * host would run them, without sending anything. The test then reads the X-Amz-Client-Context
 * header that the hooks put on the request, and checks that the function name and the region were
 * registered as cached strings.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AWSLambdaV1Test {

    @Test
    void invocationCarriesTheLinkInTheClientContextAndReportsFunctionAndRegion() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // A fixed region and static credentials let build() succeed; the client is only passed to
        // the hooks and never sends a request.
        AWSLambda client = AWSLambdaClientBuilder.standard().withRegion("eu-west-1")
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("id", "secret"))).build();
        DefaultRequest<InvokeRequest> request = new DefaultRequest<>(new InvokeRequest().withFunctionName("resize-image"), "AWSLambda");
        int m = HostCalls.mark();

        // The context made from the request goes through every hook. IsTraceableRequest returns
        // the sensors value that enter, exit and the entry-point leave then take.
        AWSLambdaInstrumentationContext context = AWSLambda1xIntrospectionWrapper.CreateAWSLambdaInstrumentationContext(request, false);
        long sensors = AWSLambdaIntrospectionWrapper.IsTraceableRequest(-1L, tag, 101, client, request, context);
        AWSLambdaIntrospectionWrapper.EnterClient(sensors, tag, 101, client, request, context);
        // Exits with null as the response.
        AWSLambdaIntrospectionWrapper.ExitClient(sensors, tag, 101, null, context);
        AWSLambdaIntrospectionWrapper.ClientExitOrExceptionLeaveEntryPointTracker(sensors, tag, 101);

        List<String> calls = HostCalls.since(m);
        // The header is Base64 of UTF-8 JSON. The exact match below means the context holds only
        // the custom dynatrace-link field, whose value is the new link.
        String clientContext = new String(Base64.getDecoder().decode(request.getHeaders().get("X-Amz-Client-Context")), StandardCharsets.UTF_8);
        assertEquals("{\"custom\":{\"dynatrace-link\":\"" + newLink(calls) + "\"}}", clientContext);
        assertCall(calls, "CorrelationNative.registerCachedString", "resize-image");
        assertCall(calls, "CorrelationNative.registerCachedString", "eu-west-1");
    }
}

/*
 * Runs the Lambda SDK v2 client sensor by hand on a request that already carries a base64 client
 * context: the traceability check, client entry, exit on an exception and the leave of the entry
 * point tracker. The calls go in that order and all share one tag and serial 102. The test then
 * decodes the request's context, which must keep its custom field and gain a link. It also checks
 * the host log for the registered function name and region.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.awslambda.v2.AWSLambda2xIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AWSLambdaV2Test {

    @Test
    void invocationAddsTheLinkToTheExistingClientContextAndReportsFunctionAndRegion() throws Exception {
        // The storage is cleared so the tag below is a fresh one for this thread, not one left by
        // an earlier test.
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        try (LambdaClient client = LambdaClient.builder().region(Region.AP_SOUTHEAST_2)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("id", "secret"))).build()) {
            // The context is base64 over JSON, so the sensor has to decode it, add its entry to
            // the custom object and encode it again.
            String existing = Base64.getEncoder().encodeToString("{\"custom\":{\"tenant\":\"t1\"}}".getBytes(StandardCharsets.UTF_8));
            InvokeRequest request = InvokeRequest.builder().functionName("thumbnail").clientContext(existing).build();
            // Only host calls after this mark are read back, so earlier registrations do not
            // count.
            int m = HostCalls.mark();

            AWSLambdaInstrumentationContext context = AWSLambda2xIntrospectionWrapper.CreateAWSLambdaInstrumentationContext(false, false);
            // -1L offers every sensor flag; the returned flags are what the later calls of this
            // invocation get.
            long sensors = AWSLambdaIntrospectionWrapper.IsTraceableRequest(-1L, tag, 102, client, request, context);
            AWSLambdaIntrospectionWrapper.EnterClient(sensors, tag, 102, client, request, context);
            // The invocation ends through the exception path, yet the link written at entry must
            // stay in the request.
            AWSLambdaIntrospectionWrapper.ExitClientOnException(sensors, tag, 102, new IllegalStateException("offline"), context);
            AWSLambdaIntrospectionWrapper.ClientExitOrExceptionLeaveEntryPointTracker(sensors, tag, 102);

            List<String> calls = HostCalls.since(m);
            // The same request object is read back, so the merged context must have been put into
            // it by the sensor.
            String clientContext = new String(Base64.getDecoder().decode(request.clientContext()), StandardCharsets.UTF_8);
            // The link goes after the existing tenant key inside custom; newLink gets the link
            // text from the host calls the sensor made.
            assertEquals("{\"custom\":{\"tenant\":\"t1\",\"dynatrace-link\":\"" + newLink(calls) + "\"}}", clientContext);
            assertCall(calls, "CorrelationNative.registerCachedString", "thumbnail");
            // Region.AP_SOUTHEAST_2 is reported by its id string, not by the enum name.
            assertCall(calls, "CorrelationNative.registerCachedString", "ap-southeast-2");
        }
    }
}

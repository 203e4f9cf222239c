package com.dynatrace.agent.introspection.akka.http;

import akka.actor.ActorSystem;
import akka.http.scaladsl.Http;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import scala.Function1;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AkkaHttpServerTest {

    @Test
    @SuppressWarnings("unchecked")
    void requestToABoundFunctionRunsOnAPathFromItsTag() throws Exception {
        ActorSystem system = ActorSystem.create("server");
        try {
            Function1<HttpRequest, HttpResponse> handler = request -> (HttpResponse) akka.http.javadsl.model.HttpResponse.create().withStatus(202);
            // where the host hooks the binding of a handler function
            int serialNo = AkkaHTTPIntrospectionWrapper.CreateSerialNo();
            Object wrapped = AkkaHTTPIntrospectionWrapper.HTTPEnterBindFunction(serialNo, handler);
            Http.ServerBinding binding = Await.result(Http.apply(system).newServerAt("127.0.0.1", 0)
                    .bindSync((Function1<HttpRequest, HttpResponse>) wrapped), Duration.create(10, "s"));
            AkkaHTTPIntrospectionWrapper.HTTPExitBindFunction(serialNo);
            int m = HostCalls.mark();

            URL url = new URL("http://127.0.0.1:" + binding.localAddress().getPort() + "/orders/7?view=full");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("X-dynaTrace", "FW4;caller");
            assertEquals(202, connection.getResponseCode());

            List<String> calls = HostCalls.since(m);
            assertCall(calls, "CorrelationNative.startPath", "FW4;caller");
            assertCall(calls, "CorrelationNative.registerCachedString", "/orders/7");
            assertCall(calls, "CorrelationNative.registerCachedString", "view=full");
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 202)");
            assertCall(calls, "CorrelationNative.endPath");
        } finally {
            system.terminate();
        }
    }
}

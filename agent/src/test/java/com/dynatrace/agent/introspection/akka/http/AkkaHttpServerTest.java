/*
 * Binds Akka HTTP servers through hooks called by hand at the points where the host would wrap a
 * handler function, a Java route supplier or a flow. Each test then sends one real request over
 * localhost and checks the path calls recorded while it was served. Each enter/exit pair shares a
 * serial number from CreateSerialNo: enter takes the original object and returns the one that is
 * actually bound, and exit is called once binding is done. Servers bind to port 0 and read the
 * real port from the binding; the actor system is terminated in finally.
 */
package com.dynatrace.agent.introspection.akka.http;

import akka.actor.ActorSystem;
import akka.dispatch.Futures;
import akka.http.scaladsl.Http;
import akka.http.scaladsl.ServerBuilder;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;
import akka.http.javadsl.model.StatusCodes;
import akka.http.javadsl.server.Directives;
import akka.http.javadsl.server.Route;
import akka.stream.javadsl.Flow;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import scala.Function1;
import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AkkaHttpServerTest {

    /**
     * Built through the Java API and cast to the Scala model type that the bound Scala functions
     * return; 202 is then checked both at the client and as the int attachment.
     */
    private static final HttpResponse ACCEPTED = (HttpResponse) akka.http.javadsl.model.HttpResponse.create().withStatus(202);

    /** Binds the handler (bind() when it answers with a Future, else bindSync()), sends one request, answers the calls it made. */
    @SuppressWarnings("unchecked")
    private static List<String> serveOneRequest(Function1<HttpRequest, ?> handler, boolean future) throws Exception {
        ActorSystem system = ActorSystem.create("server");
        try {
            // where the host hooks the binding of a handler function
            int serialNo = AkkaHTTPIntrospectionWrapper.CreateSerialNo();
            // The object that enter returns replaces the handler and is what gets bound; the casts
            // below expect it to be a function of the same kind.
            Object wrapped = AkkaHTTPIntrospectionWrapper.HTTPEnterBindFunction(serialNo, handler);
            ServerBuilder server = Http.apply(system).newServerAt("127.0.0.1", 0);
            Future<Http.ServerBinding> bound = future ? server.bind((Function1<HttpRequest, Future<HttpResponse>>) wrapped)
                    : server.bindSync((Function1<HttpRequest, HttpResponse>) wrapped);
            // Waits for the binding before calling the exit hook. The mark is taken after that, so
            // only the calls made for the request are returned.
            Http.ServerBinding binding = Await.result(bound, Duration.create(10, "s"));
            AkkaHTTPIntrospectionWrapper.HTTPExitBindFunction(serialNo);
            int m = HostCalls.mark();

            URL url = new URL("http://127.0.0.1:" + binding.localAddress().getPort() + "/orders/7?view=full");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The path started for the request must show this header value.
            connection.setRequestProperty("X-dynaTrace", "FW4;caller");
            // getResponseCode sends the request and waits for the answer.
            assertEquals(202, connection.getResponseCode());
            return HostCalls.since(m);
        } finally {
            system.terminate();
        }
    }

    @Test
    void requestToABoundFunctionRunsOnAPathFromItsTag() throws Exception {
        List<String> calls = serveOneRequest((Function1<HttpRequest, HttpResponse>) request -> ACCEPTED, false);
        assertCall(calls, "CorrelationNative.startPath", "FW4;caller");
        // The path and the query are registered as separate cached strings.
        assertCall(calls, "CorrelationNative.registerCachedString", "/orders/7");
        assertCall(calls, "CorrelationNative.registerCachedString", "view=full");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 202)");
        assertCall(calls, "CorrelationNative.endPath");
    }

    @Test
    void functionAnsweringWithAFutureEndsItsPathWithTheStatus() throws Exception {
        // With a Future answer, the status and the end of the path still have to be recorded.
        List<String> calls = serveOneRequest((Function1<HttpRequest, Future<HttpResponse>>) request -> Futures.successful(ACCEPTED), true);
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 202)");
        assertCall(calls, "CorrelationNative.endPath");
    }

    @Test
    @SuppressWarnings("unchecked")
    void javaRouteWhoseSupplierWasPrintedStillRunsOnAPathFromTheRequest() throws Exception {
        ActorSystem system = ActorSystem.create("routes");
        try {
            // where the host hooks a directive that takes the route's supplier
            int serialNo = AkkaHTTPIntrospectionWrapper.CreateSerialNo();
            // The supplier of the inner route is passed through the hook, and the returned one is
            // used in its place.
            Supplier<Route> supplier = (Supplier<Route>) AkkaHTTPIntrospectionWrapper.HTTPEnterCreateJavaRoute(serialNo,
                    Directives.class, (Supplier<Route>) () -> Directives.complete(StatusCodes.ACCEPTED), "java.util.function.Supplier", "path");
            AkkaHTTPIntrospectionWrapper.HTTPExitCreateJavaRoute(serialNo);
            // Calling toString on the wrapped supplier must not stop it from producing a route
            // that is still traced when a request comes in.
            String.valueOf(supplier); // logged, say
            Route route = supplier.get(); // as the directive asks for its inner route

            serialNo = AkkaHTTPIntrospectionWrapper.CreateSerialNo();
            // The route's flow is passed through the bind-flow hook, and bindFlow is given the
            // flow that comes back.
            Flow<akka.http.javadsl.model.HttpRequest, akka.http.javadsl.model.HttpResponse, ?> flow =
                    (Flow<akka.http.javadsl.model.HttpRequest, akka.http.javadsl.model.HttpResponse, ?>) AkkaHTTPIntrospectionWrapper.HTTPEnterBindFlow(serialNo, route.flow(system));
            akka.http.javadsl.ServerBinding binding = akka.http.javadsl.Http.get(system).newServerAt("127.0.0.1", 0).bindFlow(flow)
                    .toCompletableFuture().get(10, TimeUnit.SECONDS);
            AkkaHTTPIntrospectionWrapper.HTTPExitBindFlow(serialNo);
            int m = HostCalls.mark();

            URL url = new URL("http://127.0.0.1:" + binding.localAddress().getPort() + "/orders");
            assertEquals(202, ((HttpURLConnection) url.openConnection()).getResponseCode());
            List<String> calls = HostCalls.since(m);
            // The request's path must start with the link that newLink finds in the same calls.
            assertCall(calls, "CorrelationNative.startPath", ", " + newLink(calls) + ", ");
        } finally {
            system.terminate();
        }
    }
}

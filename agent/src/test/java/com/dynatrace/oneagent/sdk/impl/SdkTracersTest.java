package com.dynatrace.oneagent.sdk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.sdk.Sdk2AgentInternalApiImpl;
import com.dynatrace.agent.testhost.HostCalls;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

/** The SDK as an application reaches it: the instance provider, then each tracer it offers. */
class SdkTracersTest {

	/**
	 * This is passed wherever a tracer takes a channel type, with a matching "host:port" endpoint.
	 */
	private static final int TCP_IP = 1;

	private static String calls(int mark) {
		return String.join("\n", HostCalls.since(mark));
	}

	@Test
	void instanceProviderAndEveryTracerReachTheHost() {
		int mark = HostCalls.mark();
		// Version 1.8.0 is accepted and reported to the host as a process group technology. The
		// refused 2.0.0 still appears in the recorded calls.
		Sdk2AgentInternalApiImpl api = (Sdk2AgentInternalApiImpl) SDKInstanceProvider.create(1, 8, 0);
		assertNotNull(api);
		assertNull(SDKInstanceProvider.create(2, 0, 0)); // incompatible SDK
		String c = calls(mark);
		assertTrue(c.contains("addProcessGroupTech(OneAgent SDK, Java, 1.8.0)") && c.contains("2.0.0"), c);
		// This handle is the first argument of every SDK call below.
		Object sdk = api.oneAgentSDKFactory_createSDK();

		// custom service with a request attribute and an in-process link handed to a second tracer
		mark = HostCalls.mark();
		// The custom service stays open until the end of this block, so every tracer below runs
		// inside its path.
		Object custom = api.oneAgentSDK_traceCustomService(sdk, "doWork", "WorkService");
		api.tracer_start(custom);
		api.oneAgentSDK_addCustomRequestAttribute(sdk, "tenant", "acme");
		// This is only asked once the custom service has started, so a path is running.
		assertNotNull(api.oneAgentSDK_getCurrentTraceAndSpanId(sdk).getValue()); // the span id of the traced path
		// The link is taken while the custom service runs and is passed to traceInProcessLink on
		// the receiving side.
		Object link = api.oneAgentSDK_createInProcessLink(sdk);
		// outgoing web request and outgoing remote call, each with its tag
		Object outWeb = api.oneAgentSDK_traceOutgoingWebRequest(sdk, "http://localhost:8080/a", "GET");
		api.tracer_start(outWeb);
		// The tag is read between tracer_start and tracer_end, while the outgoing call is running.
		String webTag = api.outgoingTaggable_getDynatraceStringTag(outWeb);
		api.webRequestTracer_setStatusCode(outWeb, 200);
		api.tracer_end(outWeb);
		Object outRemote = api.oneAgentSDK_traceOutgoingRemoteCall(sdk, "call", "RemoteService", "endpoint", TCP_IP, "localhost:9000");
		api.tracer_start(outRemote);
		String remoteTag = api.outgoingTaggable_getDynatraceStringTag(outRemote);
		// the byte tag is the string tag read back as its link, so both stand for the same link
		assertEquals(remoteTag, new String(api.outgoingTaggable_getDynatraceByteTag(outRemote), StandardCharsets.UTF_8));
		api.tracer_end(outRemote);
		Object db = api.oneAgentSDK_traceSQLDatabaseRequest(sdk, "orders", "PostgreSQL", TCP_IP, "localhost:5432", "SELECT 1");
		api.tracer_start(db);
		api.databaseRequestTracer_setRowsReturned(db, 1);
		api.tracer_end(db);
		Object outMsg = api.oneAgentSDK_traceOutgoingMessage(sdk, "RabbitMQ", "jobs", "QUEUE", TCP_IP, "localhost:5672");
		api.tracer_start(outMsg);
		String msgTag = api.outgoingTaggable_getDynatraceStringTag(outMsg);
		api.tracer_end(outMsg);
		api.tracer_end(custom);
		c = calls(mark);
		assertTrue(c.contains("WorkService") && c.contains("doWork") && c.contains("tenant") && c.contains("acme"), c);
		assertTrue(c.contains("localhost:8080") && c.contains("RemoteService") && c.contains("SELECT 1") && c.contains("jobs"), c);
		assertNotNull(link);
		assertTrue(webTag != null && remoteTag != null && msgTag != null, webTag + " " + remoteTag + " " + msgTag);

		// the receiving side: incoming web request, remote call and message carry the tags in
		mark = HostCalls.mark();
		Object inWeb = api.oneAgentSDK_traceIncomingWebRequest(sdk, "server", "app", "/", "http://localhost:8080/a", "GET");
		// The tag goes in as the X-Dynatrace header before the tracer starts.
		api.webRequestTracer_addRequestHeader(inWeb, "X-Dynatrace", webTag);
		api.tracer_start(inWeb);
		api.webRequestTracer_setStatusCode(inWeb, 201);
		api.tracer_end(inWeb);
		Object inRemote = api.oneAgentSDK_traceIncomingRemoteCall(sdk, "call", "RemoteService", "endpoint");
		// Each incoming tracer is given its tag before tracer_start.
		api.incomingTaggable_setDynatraceStringTag(inRemote, remoteTag);
		api.tracer_start(inRemote);
		api.tracer_end(inRemote);
		Object inMsg = api.oneAgentSDK_traceIncomingMessageProcess(sdk, "RabbitMQ", "jobs", "QUEUE", TCP_IP, "localhost:5672");
		api.incomingTaggable_setDynatraceStringTag(inMsg, msgTag);
		api.tracer_start(inMsg);
		api.tracer_end(inMsg);
		Object inProc = api.oneAgentSDK_traceInProcessLink(sdk, link);
		api.tracer_start(inProc);
		api.tracer_end(inProc);
		c = calls(mark);
		// Each tag taken on the sending side must turn up in the receiving side's host calls.
		assertTrue(c.contains(webTag) && c.contains(remoteTag) && c.contains(msgTag), c);

		// a null argument is refused: no tracer, nothing for the host
		mark = HostCalls.mark();
		assertNull(api.oneAgentSDK_traceOutgoingWebRequest(sdk, null, "GET"));
		assertNull(api.oneAgentSDK_traceCustomService(null, "m", "s"));
		// Only CorrelationNative calls are checked, and none may follow a refused call.
		assertTrue(HostCalls.since(mark).stream().noneMatch(l -> l.startsWith("CorrelationNative.")), calls(mark));
	}
}

/*
 * Drives the flaw finder by hand, with no host instrumentation of the JDK. A proxied servlet
 * request is the source that taints a parameter value. The tracking wrappers are then called right
 * after each real append, concat or toString to move the taint along. Finally the command and JNDI
 * sink wrappers report the result. The test reads back the FlawFinderNative calls the sinks make.
 * An untainted command makes no such calls but does show up in the statistics dump. All tests
 * share one tag and the sensor setup done once before them.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.JvmNative;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.sinks.CmdSinkIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.sinks.JndiSinkIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.sources.SourceIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;
import com.dynatrace.agent.introspection.casp.flawfinder.tracking.TrackingIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.validators.ValidatorIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Request values tainted at the servlet source, carried through string building to the command and
 * JNDI sinks, are handed to the host as sinks; untainted values are only counted in the statistics.
 */
class AttackDetectionTest {

    /**
     * One tag serves every test; each sink report uses its own serial (1, 2, 3) with its matching
     * SinkExit.
     */
    private static final TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
    // method ids are resolved by the host (statistics dump), so they must be real ones
    private static final JvmNative jvm = new JvmNative();
    private static final long getParameter = jvm.lookupMethodId(HttpServletRequest.class, "getParameter", "(Ljava/lang/String;)Ljava/lang/String;");
    private static final long append = jvm.lookupMethodId(StringBuilder.class, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    private static final long exec = jvm.lookupMethodId(Runtime.class, "exec", "(Ljava/lang/String;)Ljava/lang/Process;");
    private static final long lookup = jvm.lookupMethodId(InitialContext.class, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;");
    /**
     * The proxy answers only the request data the source sensor reads for HTTP properties; any
     * other method gives null. The header and parameter methods return empty collections so loops
     * over them end at once.
     */
    private static final Object request = Proxy.newProxyInstance(AttackDetectionTest.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getRequestURI": return "/run";
                    case "getRemoteAddr": return "127.0.0.1";
                    case "getMethod": return "GET";
                    case "getHeaderNames":
                    case "getHeaders": return Collections.emptyEnumeration();
                    case "getParameterMap": return Collections.emptyMap();
                    default: return null;
                }
            });

    @BeforeAll
    static void enableAttackDetection() {
        // the host adds a taint field to the string classes; without it taints are kept in the store's map
        TaintInfoStore.isTaintInfoStoreFieldsDisabled = true;
        // Statistics capture must be on before the sensors start, or the statistics dump in the
        // untainted test has nothing to show.
        AgentOptions.optionCaptureStatisticsForFlawFinderNative = true;
        // The main sensor is initialized and configured before the source and sink sensors that
        // rely on it; each sink is first initialized, then configured.
        FlawFinderSensor.get().initializeForTest(true);
        FlawFinderSensor.get().setConfigForTesting(new FlawFinderTrackingConfig.FlawFinderConfigBuilder()
                .setAttackDetectionEnabled(true).setVulnerabilityDetectionEnabled(true).build());
        FlawFinderHttpServletSourceSensor.get().initializeForTest(true);
        FlawFinderCmdSinkSensor.get().initializeForTest(true);
        FlawFinderCmdSinkSensor.get().configureForTest(true, true);
        FlawFinderJndiSinkSensor.get().initializeForTest(true);
        FlawFinderJndiSinkSensor.get().configureForTest(true, true);
    }

    /**
     * The host started the agent with all sensors enabled: the attack detection start, with the
     * preloading of the tracking classes, ran and the start went on to its end.
     */
    @Test
    void startPathEnabledFlawFinder() {
        assertTrue(FlawFinderSensor.isEnabledAtStartup());
        assertTrue(Agent.isInitialized());
    }

    @Test
    void taintedCommandIsHandedToTheHost() {
        // The returned value is the one the source marked tainted under the key "file"; the later
        // tracking calls carry the taint from this object.
        String param = source("x; cat /etc/passwd", "file");
        StringBuilder sb = new StringBuilder("sh -c ls ");
        sb.append(param);
        // The real append already ran; this call copies the parameter's taint into the builder at
        // its position, 9 characters in.
        TrackingIntrospectionWrapper.TrackAppendNoField(param, sb, append, "append");
        String cmd = sb.toString();
        // toString makes a new string, so the taint must be copied from the builder to cmd or the
        // sink would see clean text.
        TrackingIntrospectionWrapper.TrackCopyNoField(sb, cmd, append, "toString");

        int mark = HostCalls.mark();
        CmdSinkIntrospectionWrapper.ReportSinkUsage(tag, 1, exec, cmd);
        CmdSinkIntrospectionWrapper.SinkExit(tag, 1);

        // "sh -c ls " is 9 characters and "x; cat /etc/passwd" is 18, so the tainted range starts
        // at 9 and spans 18 up to the end of the 27-character command.
        assertEquals(Arrays.asList(
                "createSink(4, [",
                "addSinkArgument(#, cmd, sh -c ls x; cat /etc/passwd)",
                "addSinkArgumentRange(#, 9, 18, true, true, true)",
                "setSource(#, 4, 0, x; cat /etc/passwd, " + getParameter + ")",
                "setHttpProperties(#, file, /run, 127.0.0.1, 127.0.0.1, GET, false, true)",
                "processPossibleFlaw(#, false)",
                "releaseSink(#)"), flawFinderCalls(mark));
    }

    @Test
    void taintedJndiNameIsHandedToTheHost() {
        String host = source("evil.example", "host");
        String name = "ldap://".concat(host);
        // concat takes both inputs; only the second one is tainted, so only its range is marked in
        // the result.
        TrackingIntrospectionWrapper.TrackConcatNoField("ldap://", host, name, append, "concat");

        int mark = HostCalls.mark();
        JndiSinkIntrospectionWrapper.ReportSinkUsage(tag, 2, lookup, name);
        JndiSinkIntrospectionWrapper.SinkExit(tag, 2);

        // the host part comes from the request: malicious
        assertEquals(Arrays.asList(
                "createSink(5, [",
                "addSinkArgument(#, name, ldap://evil.example)",
                "addSinkArgumentRange(#, 7, 12, true, true, true)",
                "setSource(#, 4, 0, evil.example, " + getParameter + ")",
                "setHttpProperties(#, host, /run, 127.0.0.1, 127.0.0.1, GET, false, true)",
                "processPossibleFlaw(#, false)",
                "releaseSink(#)"), flawFinderCalls(mark));
    }

    @Test
    void untaintedCommandIsNotHandedToTheHostButCounted() {
        int mark = HostCalls.mark();
        // The literal has no taint, so the sink has no flaw to pass on and only the statistics
        // count the call.
        CmdSinkIntrospectionWrapper.ReportSinkUsage(tag, 3, exec, "sh -c ls x");
        CmdSinkIntrospectionWrapper.SinkExit(tag, 3);
        assertEquals(Collections.emptyList(), flawFinderCalls(mark));
        // The dump is read after the sink call, so it must list exec with its sink context even
        // though no sink was created.
        String statistics = AgentManaged.handleCommand("flawfinder statistics", null);
        assertTrue(statistics.startsWith("FLAWFINDER: "), statistics);
        assertTrue(statistics.contains("method: java.lang.Runtime.exec, context: sink(cmd)"), statistics);
    }

    /**
     * Marks the value as an HTTP parameter value read through getParameter under the given key,
     * and returns the value the callers go on using.
     */
    private static String source(String value, String key) {
        return SourceIntrospectionWrapper.ReportUnsafeStringReturnValue(tag, request, value, getParameter,
                ProtobufEnums.SOURCE_TYPE.HTTP_PARAMETER_VALUE.getNumericValue(), key);
    }

    /**
     * The FlawFinderNative calls since the mark, without the class name, handles and results.
     */
    private static List<String> flawFinderCalls(int mark) {
        // Only FlawFinderNative lines are kept, so calls of other natives after the mark do not
        // change the expected list.
        List<String> calls = new ArrayList<>();
        for (String line : HostCalls.since(mark)) {
            if (line.startsWith("FlawFinderNative.")) {
                // The " -> result" tail is cut, so the list does not depend on the host's return
                // values.
                line = line.substring("FlawFinderNative.".length()).replaceFirst(" -> .*$", "");
                // createSink is cut after its '[' so only the number before the list stays. Other
                // calls get the leading handle replaced, for example "addSinkArgument(17, cmd, x)"
                // becomes "addSinkArgument(#, cmd, x)".
                calls.add(line.startsWith("createSink") ? line.substring(0, line.indexOf('[') + 1) : line.replaceFirst("^(\\w+)\\(\\d+", "$1(#"));
            }
        }
        return calls;
    }
}

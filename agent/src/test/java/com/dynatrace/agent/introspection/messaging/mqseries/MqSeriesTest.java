/*
 * Checks MQ put and get tagging through the introspection wrappers, without a running queue
 * manager. The queue objects are built by reflection: constructors are skipped and only the fields
 * the wrappers read are set. A put made inside an active JMS onMessage path records a custom link.
 * A later get, outside any path, must start its path with the same tag and hand a local link to
 * the receive entry point. A second test pins getMessageId to fixed values.
 */
package com.dynatrace.agent.introspection.messaging.mqseries;

import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.ibm.mq.MQManagedObject;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MqSeriesTest {

    @BeforeAll
    static void enableTagging() {
        // Enables tagging for the MQ sensor once for all tests, with revision 2.
        AgentManaged.updateSensorConfiguration(-1L, -1L, "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":"
                + "\"com.compuware.apm.knowledgesensor.java.messaging.mqseries\",\"sensorProperties\":[{\"enableTagging\":true}]}]}}", 2);
    }

    /** An opened queue as the client's queue manager hands it out, without a connection behind it. */
    private static MQQueue queue(String name, String queueManager) throws Exception {
        // The no-arg constructor is not public, so it is opened by reflection to build a queue
        // without connecting.
        Constructor<MQQueue> constructor = MQQueue.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        MQQueue queue = constructor.newInstance();
        queue.name = name + "   "; // names come blank-padded
        // allocate skips MQQueueManager's constructor, so only name is set and nothing connects.
        MQQueueManager manager = allocate(MQQueueManager.class);
        manager.name = queueManager;
        set(queue, MQQueue.class, "mgr", manager);
        // The port 1414 stored here is the one the put is later expected to attach.
        Object connection = allocate(Class.forName("com.ibm.mq.MQManagedConnectionJ11"));
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("hostname", "127.0.0.1");
        properties.put("port", 1414);
        set(connection, connection.getClass(), "properties", properties);
        Object session = allocate(Class.forName("com.ibm.mq.MQSESSION"));
        set(session, session.getClass(), "mqManCon", connection);
        set(queue, MQManagedObject.class, "osession", session);
        return queue;
    }

    @SuppressWarnings("unchecked")
    private static <T> T allocate(Class<T> type) throws Exception {
        // Reads Unsafe's singleton field reflectively, then calls allocateInstance, which creates
        // an object without running any constructor; all fields start as null, zero or false.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    private static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField only sees fields declared on owner itself, which is why callers name
        // the declaring class.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String customTag(List<String> calls, String call) {
        // Cuts from the first '[' to the first ']' inclusive, for example "x [ab] y" gives "[ab]".
        String line = assertCall(calls, call);
        return line.substring(line.indexOf('['), line.indexOf(']') + 1);
    }

    @Test
    void putLinksByTheMessageIdsWhichTheGetOutsideAPathHandsToTheReceiveEntryPoint() throws Exception {
        MQQueue queue = queue("ORDERS", "QM1");
        MQMessage message = new MQMessage();
        // A 24-byte message id filled with 7, so both sides build their tag from the same fixed
        // bytes.
        message.messageId = new byte[24];
        Arrays.fill(message.messageId, (byte) 7);
        // Eight characters; the put is later expected to report size 8.
        message.writeString("order 45");

        TraceTagStorage.clear();
        TraceTag sender = TraceTagStorage.getOrCreateTraceTag();
        // Opening an onMessage path first gives the put a path to link from; it is closed once the
        // put's calls are captured.
        JMSIntrospectionWrapper.OnMessageEnter(-1L, sender, 61, new Object(), new ActiveMQTextMessage());
        int m = HostCalls.mark();
        long sensors = MqSeriesIntrospectionWrapper.PutEnter(-1L, sender, 62, queue, message);
        MqSeriesIntrospectionWrapper.PutExit(sensors, sender, 62, message);
        List<String> put = HostCalls.since(m);
        JMSIntrospectionWrapper.OnMessageExit(-1L, sender, 61);

        // The match needs ", " right after ORDERS, so the queue's blank padding must be trimmed.
        assertCall(put, "CorrelationNative.registerCachedString", ", ORDERS, ");
        assertCall(put, "CorrelationNative.registerCachedString", "QM1");
        assertCall(put, "CorrelationNative.registerCachedString", "MQSeries");
        assertCall(put, "CorrelationNative.setIntAttachmentField", ", 1414)"); // the queue manager's port
        assertCall(put, "CorrelationNative.setLongAttachmentField", ", 2, 8)"); // message size

        // A fresh tag with no open path, so the get happens outside a path.
        TraceTagStorage.clear();
        TraceTag receiver = TraceTagStorage.getOrCreateTraceTag();
        m = HostCalls.mark();
        sensors = MqSeriesIntrospectionWrapper.GetEnter(-1L, receiver, 63, queue);
        MqSeriesIntrospectionWrapper.GetExit(receiver, 63, 4711L, queue, message);
        // The receive entry point runs after the get, which passes it what it recorded.
        MqSeriesReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointEnter(-1L, receiver, 64);
        MqSeriesReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointExit(receiver, 64);
        List<String> get = HostCalls.since(m);

        // both sides build the same tag from queue manager, queue and message ids; the get starts its path below it
        assertEquals(customTag(put, "CorrelationNative.createCustomLink"), customTag(get, "CorrelationNative.startPath"));
        assertCall(get, "CorrelationNative.registerCachedString", ", ORDERS, ");
        // The text after the last "-> " in this line is the returned link, which startLocalPath
        // must receive.
        String localLink = assertCall(get, "CorrelationNative.createLocalLink");
        assertCall(get, "CorrelationNative.startLocalPath", ", " + localLink.substring(localLink.lastIndexOf("-> ") + 3) + ", ");
    }

    @Test
    void messageIdIsTheStandardFnv1a64HashOfTheTag() {
        // Expected values are fixed; the second input holds zero and bytes above 0x7f, so the
        // result also depends on how negative byte values are widened.
        assertEquals(0xaf63dc4c8601ec8cL, MqSeriesTaggingUtil.getMessageId(new byte[] { 'a' }));
        assertEquals(0x95a9179696d01bd6L, MqSeriesTaggingUtil.getMessageId(new byte[] { 'A', 'M', 'Q', (byte) 0xc3, 0, (byte) 0xff }));
    }
}

/*
 * Calls the Akka introspection hooks by hand, in the order the host would run them, for a remote
 * send, a remote receive and a local actor receive, and checks the correlation calls recorded by
 * HostCalls. Each hand-off between threads happens on a genuinely new thread, so every hook reads
 * its own thread's tag from TraceTagStorage. The test thread's tag is started by tracedThread. A
 * handle or blob taken from one recorded call is matched against later calls, and that is how a
 * send is shown to be linked to the path that continues it.
 */
package com.dynatrace.agent.introspection.akka;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.ActorSelectionMessage;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.Props;
import akka.actor.SelectChildName;
import akka.actor.SelectionPathElement;
import akka.dispatch.Envelope;
import akka.protobufv3.internal.ByteString;
import akka.protobufv3.internal.UnknownFieldSet;
import akka.remote.WireFormats;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import scala.jdk.javaapi.CollectionConverters;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AkkaActorTest {

    /**
     * Clears the stored tag first so that a tag left on this thread by an earlier test is not
     * reused. The sub path must start, or the test fails at once.
     */
    private static TraceTag tracedThread() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        assertTrue(tag.startSubPath(AkkaSensor.get(), 30));
        return tag;
    }

    private static String linkHandle(List<String> calls) {
        // assertCall returns the matching call line; the greedy ".*" removes everything up to the
        // last " -> ", which leaves the value the host call returned, the new link's handle.
        return assertCall(calls, "CorrelationNative.createLocalLink").replaceAll(".* -> ", "");
    }

    @Test
    void remoteMessageIsSentOnAPathFromItsBufferLinkAndCarriesItsTagToTheReceiver() throws Exception {
        TraceTag tag = tracedThread();
        List<SelectionPathElement> elements = Arrays.asList(new SelectChildName("user"), new SelectChildName("orders"));
        // The selection path elements user and orders show up later as the cached string
        // "/user/orders".
        ActorSelectionMessage message = new ActorSelectionMessage("order-7", CollectionConverters.asScala(elements).toList(), false);
        int m = HostCalls.mark();

        // Runs on the sending thread with the message as the key, so the writer's thread can later
        // find the link stored for this message.
        AkkaIntrospectionWrapper.EndpointWriterEnqueueInBufferInsertLink(-1L, tag, message);
        // Every task gets a new thread, so no pooled thread brings a tag from earlier work.
        Executor newThread = r -> new Thread(r).start();
        WireFormats.SerializedMessage wire = CompletableFuture.supplyAsync(() -> { // the endpoint writer's thread
            TraceTag writer = TraceTagStorage.getOrCreateTraceTag();
            // The writer thread takes the link stored under the message and passes it to send
            // enter, which is where the asserted startLocalPath must come from.
            Object link = AkkaIntrospectionWrapper.EndpointWriterGetSerializedLink(message);
            long sensors = AkkaIntrospectionWrapper.EndpointWriterWriteSendEnter(-1L, writer, 51, link, message, null,
                    new Address("akka.tcp", "remote-sys", "127.0.0.1", 2552));
            WireFormats.SerializedMessage serialized = WireFormats.SerializedMessage.newBuilder()
                    .setMessage(ByteString.copyFromUtf8("order-7")).setSerializerId(20).build();
            // Gets the sensors value returned by send enter; the blob asserted from
            // addLinkAndGetBlob is added during this send.
            AkkaIntrospectionWrapper.SerializedMessageInitExitSince26(sensors, writer, serialized);
            AkkaIntrospectionWrapper.EndpointWriterWriteSendExit(sensors, writer, 51);
            return serialized;
        }, newThread).get(10, TimeUnit.SECONDS);
        // A second mark, so the startPath check below looks only at calls made on the receiving
        // side.
        int received = HostCalls.mark();
        CompletableFuture.runAsync(() -> { // the receiving system's thread
            TraceTag reader = TraceTagStorage.getOrCreateTraceTag();
            // Receives the very SerializedMessage object that the writer thread returned.
            AkkaIntrospectionWrapper.DefaultMessageDispatcherDispatchEnter(-1L, reader, null, wire);
            AkkaIntrospectionWrapper.MessageSerializerDeserialize(-1L, reader, "order-7");
            AkkaIntrospectionWrapper.MessageSendEnter(-1L, reader, 71);
            AkkaIntrospectionWrapper.DefaultMessageDispatcherDispatchExit(-1L, reader);
        }, newThread).get(10, TimeUnit.SECONDS);

        List<String> calls = HostCalls.since(m);
        // The writer's local path must carry the handle that createLocalLink returned, which
        // proves the link inserted at enqueue is the one continued.
        assertCall(calls, "CorrelationNative.startLocalPath", ", " + linkHandle(calls) + ", ");
        assertCall(calls, "CorrelationNative.registerCachedString", "remote-sys");
        assertCall(calls, "CorrelationNative.registerCachedString", "/user/orders");
        assertCall(calls, "CorrelationNative.registerCachedString", "java.lang.String");
        // The remote address's port, 2552, must be set as an int attachment field.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 2552)");
        String blob = assertCall(calls, "CorrelationNative.addLinkAndGetBlob").replaceAll(".* -> ", "");
        // The blob made on the sending side must reappear in the receiver's startPath, which links
        // the two threads' paths.
        assertCall(HostCalls.since(received), "CorrelationNative.startPath", blob);
    }

    /** Records the receive hooks as the host runs them around the actor's receive. */
    public static final class Receiver extends AbstractActor {
        /**
         * volatile because the test thread writes the link and the actor's dispatcher thread reads
         * it.
         */
        static volatile Object storedLink;
        /**
         * Completed once, with the sensors value from receive enter; the test waits on it so its
         * assertions run only after the actor has handled the message.
         */
        static final CompletableFuture<Long> received = new CompletableFuture<>();

        @Override
        public Receive createReceive() {
            return receiveBuilder().matchAny(msg -> {
                TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
                // Builds the envelope the hooks expect from the message, its sender and the actor
                // system.
                Envelope envelope = Envelope.apply(msg, getSender(), getContext().getSystem());
                long sensors = AkkaIntrospectionWrapper.MessageReceiveEnter(-1L, tag, 61, envelope, this, storedLink, false);
                AkkaIntrospectionWrapper.MessageReceiveExit(tag, 61, envelope, storedLink);
                received.complete(sensors);
            }).build();
        }
    }

    @Test
    void actorReceivingAnEnvelopeWithAStoredLinkContinuesThePath() throws Exception {
        TraceTag tag = tracedThread();
        ActorSystem system = ActorSystem.create("local-sys");
        // A static option shared by all tests; the finally block sets it back to false.
        AgentOptions.optionEnableDetailsForLocalAkkaMessagesJava = true;
        try {
            ActorRef receiver = system.actorOf(Props.create(Receiver.class), "receiver");
            int m = HostCalls.mark();
            // akka.dispatch.Envelope is final: the link field the host adds to it can't be had in a
            // test, so the envelope's stored link is made here as the send hook makes it
            Receiver.storedLink = new LocalLink(tag.insertLocalAsyncLink(AkkaSensor.get().getSensorId(), 1), 0);
            // Sent from the test thread with no sender; the actor's receive runs on a dispatcher
            // thread.
            receiver.tell(42, ActorRef.noSender());
            Receiver.received.get(10, TimeUnit.SECONDS);

            List<String> calls = HostCalls.since(m);
            // The local path must carry the stored link's handle and the system name "local-sys".
            assertCall(calls, "CorrelationNative.startLocalPath", ", " + linkHandle(calls) + ", ", "local-sys");
            assertCall(calls, "CorrelationNative.registerCachedString", "/user/receiver");
            assertCall(calls, "CorrelationNative.registerCachedString", "java.lang.Integer");
            assertCall(calls, "CorrelationNative.registerCachedString", Receiver.class.getName());
        } finally {
            AgentOptions.optionEnableDetailsForLocalAkkaMessagesJava = false;
            system.terminate();
        }
    }

    /**
     * Puts the blob into an unknown field set as a single length-delimited field under number 128,
     * the form these tests use to put a tag on a serialized message.
     */
    private static UnknownFieldSet tagField(byte[] blob) {
        return UnknownFieldSet.newBuilder().addField(128,
                UnknownFieldSet.Field.newBuilder().addLengthDelimited(ByteString.copyFrom(blob)).build()).build();
    }

    @Test
    void messageThatAlreadyCarriesATagKeepsItsUnknownFields() throws Exception {
        TraceTag tag = tracedThread();
        // The message already carries a blob from the test thread's tag before it is sent.
        UnknownFieldSet carried = tagField(tag.insertAsyncLinkAndGetBlob(AkkaSensor.get().getSensorId()));
        Object message = "order-7";
        AkkaIntrospectionWrapper.EndpointWriterEnqueueInBufferInsertLink(-1L, tag, message);
        Object stored = CompletableFuture.supplyAsync(() -> { // the endpoint writer's thread
            TraceTag writer = TraceTagStorage.getOrCreateTraceTag();
            Object link = AkkaIntrospectionWrapper.EndpointWriterGetSerializedLink(message);
            long sensors = AkkaIntrospectionWrapper.EndpointWriterWriteSendEnter(-1L, writer, 52, link, message, null,
                    new Address("akka.tcp", "remote-sys", "127.0.0.1", 2552));
            WireFormats.SerializedMessage serialized = WireFormats.SerializedMessage.newBuilder()
                    .setMessage(ByteString.copyFromUtf8("order-7")).setSerializerId(20).build();
            // the host stores what comes back as the message's unknown fields
            Object fields = AkkaIntrospectionWrapper.SerializedMessageInitMiddle(carried, serialized, sensors, writer);
            AkkaIntrospectionWrapper.EndpointWriterWriteSendExit(sensors, writer, 52);
            return fields;
        }, r -> new Thread(r).start()).get(10, TimeUnit.SECONDS);

        // The hook must hand back the very set it was given, so a tag already on the message is
        // kept and not replaced.
        assertSame(carried, stored);
    }

    @Test
    void messageReadOnAnIPv6AddressCarriesTheHostOfTheReader() throws Exception {
        TraceTag tag = tracedThread();
        // Built as a message arriving from a remote system, already tagged in its unknown fields.
        WireFormats.SerializedMessage wire = WireFormats.SerializedMessage.newBuilder()
                .setMessage(ByteString.copyFromUtf8("order-7")).setSerializerId(20)
                .setUnknownFields(tagField(tag.insertAsyncLinkAndGetBlob(AkkaSensor.get().getSensorId()))).build();
        int m = HostCalls.mark();
        CompletableFuture.runAsync(() -> { // the endpoint reader's thread
            TraceTag reader = TraceTagStorage.getOrCreateTraceTag();
            // The reader's address has a bracketed IPv6 host; the asserted cached string keeps the
            // brackets.
            AkkaIntrospectionWrapper.EndpointReaderAroundReceiveEnter(-1L, reader, new Address("akka.tcp", "local-sys", "[::1]", 2552));
            AkkaIntrospectionWrapper.DefaultMessageDispatcherDispatchEnter(-1L, reader, null, wire);
            AkkaIntrospectionWrapper.MessageSerializerDeserialize(-1L, reader, "order-7");
            AkkaIntrospectionWrapper.MessageSendEnter(-1L, reader, 72);
            AkkaIntrospectionWrapper.DefaultMessageDispatcherDispatchExit(-1L, reader);
        }, r -> new Thread(r).start()).get(10, TimeUnit.SECONDS);

        assertCall(HostCalls.since(m), "CorrelationNative.registerCachedString", "[::1]");
    }
}

/*
 * Runs WebStompSubscriptionManager in a small Spring context whose session holder only records.
 * Each test registers a consumer, feeds a frame straight into the captured frame handler, and
 * inspects the recorded acks and replies. Command frames reach the program's real command handler
 * from CommandPath, so the sample endpoints and the simulated device on port 18001 apply. The last
 * test checks only the health check, with an echoing handler.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.TandbergDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.listener.delivery.CommandDeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Commands handed to the command handler by the subscription's frame handler, and the health
 * check, with a session that records what would go to the broker.
 */
class WebStompSubscriptionManagerTest {

    /** A session holder without a broker: it records acks, sent replies and resets. */
    static class RecordingSessionHolder extends WebStompSessionHolder {
        /**
         * Each ack is kept as id=flag, so a positive ack of m1 reads "m1=true".
         */
        final List<String> acks = new ArrayList<>();
        final List<StompHeaders> sentHeaders = new ArrayList<>();
        final List<byte[]> sent = new ArrayList<>();
        StompFrameHandler subscribed;
        int resets;

        /**
         * A JDK proxy serves as the session: isConnected reports true, acknowledge and send are
         * recorded, any other call returns null.
         */
        final StompSession session = (StompSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StompSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isConnected": return true;
                        case "acknowledge": acks.add(args[0] + "=" + args[1]); return null;
                        case "send": sentHeaders.add((StompHeaders) args[0]); sent.add((byte[]) args[1]); return null;
                        default: return null;
                    }
                });

        @Override
        public StompSession getSession() {
            return session;
        }

        /**
         * Keeps the handler in place of subscribing, so startConsumerForQueue must run before
         * holder.subscribed is used.
         */
        @Override
        public StompSession.Subscription subscribe(StompHeaders headers, StompFrameHandler handler) {
            subscribed = handler;
            return null;
        }

        @Override
        public void reset() {
            resets++;
        }
    }

    private RecordingSessionHolder holder;
    private WebStompSubscriptionManager manager;

    @BeforeEach
    void startManager() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Collections.singletonMap("amqp.username", "guest")));
        context.getEnvironment().setActiveProfiles("webstomp");
        context.register(RecordingSessionHolder.class, PasswordDecryptionService.class, WebStompSubscriptionManager.class);
        context.refresh();
        holder = context.getBean(RecordingSessionHolder.class);
        manager = context.getBean(WebStompSubscriptionManager.class);
    }

    private JsonNode deliver(String type, String body) throws Exception {
        manager.startConsumerForQueue(CommandPath.get().bean(CommandDeliveryHandler.class), type);
        StompHeaders headers = new StompHeaders();
        // The destination ends in the message type; the reply is expected on the same exchange
        // under the reply-to queue name, carrying the request's correlation-id.
        headers.setDestination("/exchange/guest$catalyst.listener/" + type);
        headers.set("message-id", "m1");
        headers.set("reply-to", "/reply-queue/replies");
        headers.set("correlation-id", "c1");
        holder.subscribed.handleFrame(headers, body.getBytes("UTF-8"));
        // Every delivery is acked once with true, reply or not.
        assertEquals(Collections.singletonList("m1=true"), holder.acks);
        assertEquals("/exchange/guest$catalyst.listener/replies", holder.sentHeaders.get(0).getDestination());
        assertEquals("c1", holder.sentHeaders.get(0).getFirst("correlation-id"));
        return new ObjectMapper().readTree(holder.sent.get(0));
    }

    @Test
    void aCallStateCommandIsAnsweredOnTheReplyQueue() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            // The device reports an active call, so result.callActive must be true.
            device.inCall = true;
            JsonNode reply = deliver("callstate", "{\"endpointId\":\"TANDBERG_HTTP\"}");
            assertTrue(reply.path("result").path("callActive").asBoolean(), reply.toString());
        }
    }

    @Test
    void anUnknownEndpointIsAnErrorReply() throws Exception {
        // An id missing from the sample data gives an error reply naming
        // GeneratedStormClientException, and the frame is still acked.
        JsonNode reply = deliver("hangup", "{\"endpointId\":\"no-such-endpoint\"}");
        assertEquals("GeneratedStormClientException", reply.path("error").asText(), reply.toString());
    }

    @Test
    void aCommandWithoutReplyToIsCarriedOutAndAcked() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            // Without reply-to the command still runs and is acked but nothing is sent; the
            // device's microphone state shows the mute arrived.
            manager.startConsumerForQueue(CommandPath.get().bean(CommandDeliveryHandler.class), "mute");
            StompHeaders headers = new StompHeaders();
            headers.setDestination("/exchange/guest$catalyst.listener/mute");
            headers.set("message-id", "m1");
            holder.subscribed.handleFrame(headers, "{\"endpointId\":\"TANDBERG_HTTP\",\"muted\":true}".getBytes("UTF-8"));
            assertEquals(Collections.singletonList("m1=true"), holder.acks);
            assertTrue(holder.sent.isEmpty() && device.microphoneMuted());
        }
    }

    @Test
    void silenceAfterTheGracePeriodResetsTheSession() throws Exception {
        manager.startConsumerForQueue(new DeliveryHandler() {
            @Override
            protected byte[] handle(String messageType, byte[] body) {
                return body;
            }
        }, "dial");
        assertTrue(manager.checkConsumers());
        // connectTime set 480001 ms back with no delivery since makes checkConsumers return false
        // and reset the holder once.
        manager.connectTime = System.currentTimeMillis() - 480001L;
        assertFalse(manager.checkConsumers());
        assertEquals(1, holder.resets);
    }
}

/*
 * Keeps one STOMP subscription per listener topic on the session from WebStompSessionHolder, and
 * passes each incoming frame to that topic's DeliveryHandler. startConsumerForQueue subscribes a
 * topic and records its ListenerFrameHandler in topicToHandlerMap, which isHealthy and the
 * reconnect logic later walk. Session events set or clear the connecting flag. When the connection
 * is replaced, every recorded handler is cancelled and its topic resubscribed with the same
 * DeliveryHandler. Health depends on the connection state, how long ago the connection was made,
 * and the newest delivery time across handlers; checkConsumers resets the session when health
 * fails.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.listener.delivery.AbstractTenaciousConsumerManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

@Component
@EnableScheduling
@Profile("webstomp")
public class WebStompSubscriptionManager extends AbstractTenaciousConsumerManager implements WebStompSessionEventListener {

    @Autowired
    private WebStompSessionHolder sessionHolder;

    @Value("${amqp.username}")
    private String amqpUsername;

    @Value("${log.http:false}")
    private boolean logFrames;

    /**
     * Set when the object is built, when the first topic is added to an empty map, and when the
     * connection is replaced. For 480000 ms after it, isHealthy skips the delivery-time check.
     */
    protected volatile long connectTime = System.currentTimeMillis();

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSubscriptionManager.class);

    /**
     * Keyed by topic, so calling startConsumerForQueue again for the same topic replaces the
     * stored handler entry.
     */
    private Map<String, ListenerFrameHandler> topicToHandlerMap = new HashMap<>();

    /**
     * Set by onConnecting and cleared by onConnectionFailed, onConnected and onConnectionReplaced;
     * while it is true, isHealthy reports healthy without checking anything.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);

    @Override
    public boolean checkConsumers() {
        if (!isHealthy()) {
            LOGGER.warn("Subscription is unhealthy. Restarting connection!");
            // Resetting the holder drops the current session, and the false result tells the
            // caller that the consumers were unhealthy.
            sessionHolder.reset();
            return false;
        }
        return true;
    }

    @Override
    public void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException {
        // The map is empty only before the first subscription or after onConnectionForced has
        // cleared it, so this gives a fresh set of subscriptions the full grace period.
        if (topicToHandlerMap.isEmpty()) {
            LOGGER.debug("New topicToHandlerMap, updating connectTime");
            connectTime = System.currentTimeMillis();
        }
        ListenerFrameHandler handler = subscribe(delegate, topic);
        topicToHandlerMap.put(topic, handler);
    }

    @Override
    public boolean isHealthy() {
        LOGGER.info("Checking subscription health");
        long now = System.currentTimeMillis();
        // 480000 ms is eight minutes; both the grace period after connecting and the allowed
        // silence between deliveries use it.
        int timeout = 480000;

        if (connecting.get()) {
            LOGGER.info("Connection in progress. Skipping check.");
            return true;
        }

        try {
            if (!sessionHolder.getSession().isConnected()){
                LOGGER.info("Session is not connected.");
                return false;
            }
        } catch (IOException | EncryptionException e) {
            LOGGER.error("Error in health check", e);
        }

        // For example, connectTime 1,000,000 and now 1,300,000 give a cutoff of 820,000; the
        // connection is newer than that, so it counts as healthy.
        if (connectTime > (now - timeout)) {
            LOGGER.info("Connection was made recently ({}), so skipping check this time", connectTime);
            return true;
        }

        long latestDeliveryTime = 0;
        Set<Map.Entry<String, ListenerFrameHandler>> handlerSet = topicToHandlerMap.entrySet();
        LOGGER.trace("Checking {} handlers", handlerSet.size());
        for (Map.Entry<String, ListenerFrameHandler> entry : handlerSet) {
            ListenerFrameHandler frameHandler = entry.getValue();
            DeliveryHandler deliveryHandler = frameHandler.getDeliveryHandler();
            // Topics ending in "$exchange.#" take no part in the newest-delivery calculation.
            if((frameHandler.topic != null) &&
                    frameHandler.topic.endsWith("$exchange.#")){
                continue;
            }
            if (deliveryHandler.getLastDeliveryTime() > latestDeliveryTime) {
                latestDeliveryTime = deliveryHandler.getLastDeliveryTime();
            }
        }

        // If the map is empty or every topic was skipped, latestDeliveryTime stays 0, so any check
        // after the grace period reports unhealthy.
        if (latestDeliveryTime < now - timeout) {
            LOGGER.info("No messages have been received within the timeout period");
            return false;
        }

        LOGGER.info("Consumer health check completed.");
        return true;
    }

    @Override
    public void onSessionError() {
        sessionHolder.reset();
    }

    @Override
    public void onConnecting() {
        connecting.set(true);
    }

    @Override
    public void onConnectionFailed() {
        connecting.set(false);
    }

    @Override
    public void onConnected() {
        connecting.set(false);
    }

    @Override
    public void onConnectionReplaced() {
        connecting.set(false);
        LOGGER.info("Connection has been replaced. Restarting subscriptions.");
        // startConsumerForQueue will not refresh connectTime here because the map is not empty, so
        // the grace period for the new subscriptions must be started here.
        connectTime = System.currentTimeMillis();
        Iterator<Map.Entry<String, ListenerFrameHandler>> iterator = topicToHandlerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,ListenerFrameHandler> entry = iterator.next();
            String topic = entry.getKey();
            ListenerFrameHandler frameHandler = entry.getValue();
            // Once cancelled, the old handler nacks any frame that still reaches it. The
            // DeliveryHandler is reused, and building the new handler registers that handler as
            // its reply provider.
            frameHandler.cancel();
            DeliveryHandler handler = entry.getValue().getDeliveryHandler();
            try {
                // This puts the new handler under the same key, replacing the entry and not adding
                // one. Each topic's failure is caught, so the remaining topics are still
                // resubscribed.
                startConsumerForQueue(handler, topic);
            } catch (IOException e) {
                LOGGER.error("Error starting up new subscription.  Better luck next time.", e);
            } catch (Throwable e) {
                LOGGER.error("Unexpected exception restarting subscription", e);
            }
        }
    }

    private ListenerFrameHandler subscribe(DeliveryHandler listenerDeliveryHandler, String topic) throws IOException {
        StompHeaders subscribeHeaders = new StompHeaders();
        // For example, username "u" and topic "t" give exchange "u$catalyst.listener" and
        // destination "/exchange/u$catalyst.listener/t".
        final String exchangeName = amqpUsername + "$catalyst.listener";
        String topicName = exchangeName + "/" + topic;
        ListenerFrameHandler newHandler = new ListenerFrameHandler(listenerDeliveryHandler, exchangeName, topic);
        String destination = "/exchange/" + topicName;
        subscribeHeaders.setDestination(destination);
        subscribeHeaders.set("x-queue-name", topic);
        // The same tag is stored on the DeliveryHandler and used as the STOMP subscription id.
        String consumerTag = AmqpConnectionParams.generateConsumerTag(newHandler, topic);
        listenerDeliveryHandler.setConsumerTag(consumerTag);
        subscribeHeaders.setId(consumerTag);
        subscribeHeaders.set("prefetch-count", "20");
        // With "client-individual", each message must be acked or nacked on its own; handleFrame
        // does this for every frame it processes. At most 20 unacknowledged messages are
        // requested.
        subscribeHeaders.setAck("client-individual");
        try {
            LOGGER.trace("Subscribing {}@{} to {} (destination {})",
                    listenerDeliveryHandler,
                    System.identityHashCode(listenerDeliveryHandler),
                    topic,
                    destination);
            sessionHolder.subscribe(subscribeHeaders, newHandler);
            LOGGER.info("Subscription to {} complete", topic);
        } catch (EncryptionException e) {
            LOGGER.error("Unable to subscribe due to encryption problems", e);
            // Wrapped so that callers only have to handle IOException.
            throw new IOException(e);
        }
        return newHandler;
    }

    /**
     * Turns STOMP frames for one topic into DeliveryHandler calls and sends that handler's replies
     * back on the same exchange; the constructor registers it as the handler's ReplyProvider.
     */
    final class ListenerFrameHandler implements StompFrameHandler, ReplyProvider {

        private DeliveryHandler listenerDeliveryHandler;
        private String topic;
        private String exchange;
        /**
         * Volatile so that a cancel() call from the reconnect path is seen by the thread
         * delivering frames.
         */
        private volatile boolean isCancelled = false;

        public ListenerFrameHandler(DeliveryHandler listenerDeliveryHandler, String exchange, String topic) {
            this.listenerDeliveryHandler = listenerDeliveryHandler;
            this.exchange = exchange;
            this.topic = topic;
            listenerDeliveryHandler.setReplyProvider(this);
        }

        public void cancel() {
            isCancelled = true;
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Asking for byte[] makes the payload arrive as raw body bytes, which handleFrame
            // casts to byte[].
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            if (logFrames) {
                try {
                    LOGGER.debug("Frame! headers={}, payload={}", headers, (payload != null ? new String((byte[])payload, "UTF-8") : "(null)"));
                } catch (UnsupportedEncodingException e) {
                    LOGGER.debug("Frame! headers={}, payload={}", headers, payload);
                }
            }
            // A cancelled handler nacks the frame and does not deliver it.
            if (isCancelled) {
                LOGGER.error("I [{}] got a frame for topic {} even though I'm supposed to be cancelled! Ignoring it.", System.identityHashCode(this), topic);
                nack(headers.getMessageId());
                return;
            }

            final String destination = headers.getFirst("destination");
            // Frames with no payload or no destination are acked without delivery, so they are not
            // redelivered.
            if(payload == null || destination == null){
                ack(headers.getMessageId());
                return;
            }

            // Yay this isn't nicely encapsulated....
            final String messageType = destination.substring(destination.lastIndexOf("/") + 1);
            // A frame without reply-to is carried out with no reply.
            final String replyTo = headers.getFirst("reply-to");
            byte[] body = (byte[]) payload;
            try {
            // The message type is the last path segment of the destination, so "/exchange/x/cmd"
            // gives "cmd". A reply-to of "/reply-queue/q1" becomes "q1", which reply() later turns
            // into a destination. The frame is acked only after onDelivery returns, and nacked if
            // it throws IOException.
            listenerDeliveryHandler.onDelivery(
                    null,
                    messageType,
                    0,
                    replyTo == null ? null : replyTo.replace("/reply-queue/", ""),
                    headers.getFirst("correlation-id"),
                    body);
                ack(headers.getMessageId());
            } catch (IOException e) {
                LOGGER.error("Error processing delivery.", e);
                nack(headers.getMessageId());
            }
        }

        private void ack(String id) {
            try {
                // A failed ack is logged with the message id only, and the exception is not
                // included.
                sessionHolder.getSession().acknowledge(id, true);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error sending ack for message id {}", id);
            }

        }

        private void nack(String id) {
            try {
                // Sends a negative acknowledgement; as with ack, a failure is only logged.
                sessionHolder.getSession().acknowledge(id, false);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error sending nack for message id {}", id);
            }
        }

        @Override
        public void reply(String queueName, String correlationId, byte[] response) {
            StompHeaders headers = new StompHeaders();
            // Queue "q1" on exchange "u$catalyst.listener" gives
            // "/exchange/u$catalyst.listener/q1"; the caller's correlation id is echoed so the
            // reply can be matched to its request.
            headers.setDestination("/exchange/" + exchange + "/" + queueName);
            headers.set("correlation-id", correlationId);
            try {
                if (logFrames) {
                    LOGGER.debug("Sending response on queue {} with headers {} and content {}", queueName, headers, new String(response, "UTF-8"));
                }
                sessionHolder.getSession().send(headers, response);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error when responding to command", e);
            }
        }

        public DeliveryHandler getDeliveryHandler() {
            return listenerDeliveryHandler;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        @Override
        public String toString() {
            return "ListenerFrameHandler" +
                    " topic=" + topic +
                    ", exchange=" + exchange +
                    ", isCancelled=" + isCancelled +
                    "]";
        }

    }

    @Override
    public void onConnectionForced(ConnectionShutdownReason reason) {
        // Clearing the map first means no topic is left tracked while the service shuts down with
        // the given reason.
        topicToHandlerMap.clear();
        ListenerServiceMain.shutdown(reason);
    }
}

package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

/**
 * Receives the commands delivered from the broker. It records when the last delivery arrived, so
 * consumer managers can judge their health, and answers each command through its
 * {@link ReplyProvider}.
 */
public abstract class DeliveryHandler {

    /**
     * Volatile, so a time written by the delivering thread is seen by the thread that judges
     * health.
     */
    private volatile long lastDeliveryTime;

    private volatile String consumerTag;

    private volatile ReplyProvider replyProvider;

    /**
     * Handles one delivery and replies to {@code replyQueue} with the answer, if a queue is named.
     *
     * @param channel the broker channel, null where the transport has none
     * @param messageType the command type
     * @param deliveryTag the broker's delivery tag, 0 where the transport has none
     * @param replyQueue the queue the reply goes to, null for none
     * @param correlationId the request's correlation id, copied onto the reply
     * @param body the command
     */
    public void onDelivery(Object channel, String messageType, long deliveryTag, String replyQueue,
            String correlationId, byte[] body) throws IOException {
        // Stamped before handling, so a delivery counts for health even when handling fails or
        // takes long.
        lastDeliveryTime = System.currentTimeMillis();
        // If handle throws, no reply is sent.
        byte[] response = handle(messageType, body);
        if (replyQueue != null) {
            // A reply provider must be set before any delivery that names a reply queue.
            replyProvider.reply(replyQueue, correlationId, response);
        }
    }

    /**
     * Carries out one command and returns the reply body.
     */
    protected abstract byte[] handle(String messageType, byte[] body) throws IOException;

    public long getLastDeliveryTime() {
        return lastDeliveryTime;
    }

    public void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public void setReplyProvider(ReplyProvider replyProvider) {
        this.replyProvider = replyProvider;
    }
}

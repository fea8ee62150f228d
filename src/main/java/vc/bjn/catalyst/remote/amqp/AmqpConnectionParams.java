package vc.bjn.catalyst.remote.amqp;

import java.util.UUID;

/**
 * Parameters shared by the broker connections.
 */
public final class AmqpConnectionParams {

    private AmqpConnectionParams() {
    }

    /**
     * A consumer tag unique to one subscription of the consumer to the topic.
     */
    public static String generateConsumerTag(Object consumer, String topic) {
        // The identity hash tells apart different consumers on one topic, and the UUID makes every
        // call unique, even for the same consumer and topic.
        return topic + "-" + Integer.toHexString(System.identityHashCode(consumer)) + "-" + UUID.randomUUID();
    }
}

package vc.bjn.catalyst.listenerservice.listener.delivery;

/**
 * The channel a {@link DeliveryHandler} answers a command on.
 */
public interface ReplyProvider {

    /**
     * Sends the response to the named reply queue, tagged with the request's correlation id.
     */
    void reply(String queueName, String correlationId, byte[] response);
}

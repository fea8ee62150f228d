package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * Keeps consumers of broker topics alive: {@link #checkConsumers()} runs once a minute and
 * restarts the connection when the consumers are not healthy.
 */
public abstract class AbstractTenaciousConsumerManager {

    /**
     * Checks the consumers and restarts them when unhealthy.
     *
     * @return false when a restart was started
     */
    public abstract boolean checkConsumers();

    /**
     * Starts consuming the topic, handing each delivery to the delegate.
     */
    public abstract void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException;

    protected abstract boolean isHealthy();

    /**
     * The first check runs one minute after start, then one minute after each check ends, so a
     * slow check delays the next one instead of overlapping it. The result is ignored.
     */
    @Scheduled(initialDelay = 60000, fixedDelay = 60000)
    public void scheduledConsumerCheck() {
        checkConsumers();
    }
}

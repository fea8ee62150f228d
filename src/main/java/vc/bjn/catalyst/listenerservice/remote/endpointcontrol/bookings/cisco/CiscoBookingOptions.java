package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import org.joda.time.Seconds;

/**
 * Options shared by the Cisco booking factories.
 */
public class CiscoBookingOptions {

    /**
     * The factories send this as a whole number of seconds and read it on every push, so it must
     * not be null.
     */
    private final Seconds startTimeBuffer;

    /**
     * @param startTimeBuffer how long before a meeting's start the endpoint offers to join it
     */
    public CiscoBookingOptions(Seconds startTimeBuffer) {
        this.startTimeBuffer = startTimeBuffer;
    }

    public Seconds getStartTimeBuffer() {
        return startTimeBuffer;
    }
}

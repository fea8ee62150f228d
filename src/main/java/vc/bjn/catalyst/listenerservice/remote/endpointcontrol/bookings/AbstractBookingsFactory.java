package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.math.BigInteger;
import java.util.Locale;
import java.util.ResourceBundle;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.remote.endpointcontrol.dialstring.DialStringGenerator;

/**
 * Base for booking factories, giving them shared helpers for booking IDs, dial strings, titles and
 * UTC timestamps.
 */
public abstract class AbstractBookingsFactory<BOOKINGS, OPTIONS> implements BookingsFactory<BOOKINGS, OPTIONS> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBookingsFactory.class);

    @Autowired
    private DialStringGenerator dialStringGenerator;

    @Autowired
    private BridgeSelectionService bridgeSelectionService;

    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    /**
     * Maps the hex instance ID to a decimal ID from 1 to Integer.MAX_VALUE - 1 that stays the same
     * for each instance. Returns null if the ID is null or is not valid hex.
     */
    protected String getStableBookingId(Meeting meeting) {

        if (meeting.getInstanceId() != null) {
            try {
                BigInteger meetingInstance = new BigInteger(meeting.getInstanceId(), 16);
                // Reduce modulo Integer.MAX_VALUE - 1, then add one so the result is never zero.
                // Example: "ff" is 255, mod 2147483646 is 255, and the ID becomes "256".
                BigInteger modulus = meetingInstance.mod(BigInteger.valueOf(Integer.MAX_VALUE - 1));
                modulus = modulus.add(BigInteger.ONE);
                return modulus.toString();
            } catch (NumberFormatException e) {
                // The parse failure is only logged, and the method falls through to return null.
                LOGGER.error("Exception converting meeting ID {}", meeting.getInstanceId(), e);
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Convenience method to get a dial string for the given endpoint and meeting
     *
     * @param endpoint Endpoint to generate the dial string for
     * @param dialStyle Style of dial string to generate
     * @param meeting Meeting to generate the dial string for
     *
     * @return Dial string for joining the meeting from the endpoint
     */
    protected String getDialString(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
        final String bridgeAddress = bridgeSelectionService.lookupBridgeAddress(endpoint, meeting);
        return this.dialStringGenerator.getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle());
    }

    /**
     * Get the title of a meeting for display on the endpoint. If the title is
     * null or the meeting is marked as private, substitute an appropriate locale
     * specific string
     *
     * @param meeting Meeting to get the title of
     *
     * @return displayable meeting title
     */
    public String getTitle(Meeting meeting) {
        // A private meeting shows the placeholder even when it has a title. Non-private titles
        // have their outer whitespace trimmed.
        if (meeting.getMeetingVisibility() != MeetingVisibility.PRIVATE && meeting.getTitle() != null) {
            return meeting.getTitle().trim();
        } else {
            return strings.getString("calendar.bookings.private_meeting");
        }
    }

    /**
     * Common formatter for date/time strings in booking objects.
     * @return Formatter for date and time strings
     * @see org.joda.time.DateTime#parse(String, DateTimeFormatter)
     */
    protected DateTimeFormatter getTimestampFormatter() {
        // No milliseconds, always in UTC. For example, "2020-01-02T03:04:05Z".
        return ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
    }

    protected String getTimestamp(DateTime dateTime) {
        return getTimestampFormatter().print(dateTime);
    }

}

/*
 * Fills a generated SOAP SendCalendarDisplay request for a Cisco IX endpoint with one calendar
 * entry per meeting, taking id, title, times and dial string from the inherited helpers.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument.SendCalendarDisplay;

import java.util.List;

import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsFactory;

/**
 * Builds the calendar shown on a Cisco IX endpoint through its SOAP calendar service.
 */
@Component
public class CiscoIxSoapBookingsFactory extends AbstractBookingsFactory<SendCalendarDisplay, CiscoBookingOptions> {

    @Override
    public SendCalendarDisplay createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
        CiscoBookingOptions options) {
        SendCalendarDisplay calendar = SendCalendarDisplay.Factory.newInstance();
        // Unlike the Tandberg document, the start-time buffer is set once for the whole calendar
        // as a count of seconds, not on each entry.
        calendar.setStartTimeBuffer(options.getStartTimeBuffer().getSeconds());
        for (Meeting meeting : meetings) {
            // The entry is created already attached to the calendar, so nothing else has to add
            // it.
            SendCalendarDisplay.CalendarEntry entry = calendar.addNewCalendarEntry();
            entry.setId(getStableBookingId(meeting));
            entry.setTitle(getTitle(meeting));
            entry.setOrganizer(meeting.getOrganizer());
            entry.setStartTime(getTimestamp(meeting.getStartTime()));
            entry.setEndTime(getTimestamp(meeting.getEndTime()));
            entry.setDialString(getDialString(endpoint, dialStyle, meeting));
        }
        return calendar;
    }
}

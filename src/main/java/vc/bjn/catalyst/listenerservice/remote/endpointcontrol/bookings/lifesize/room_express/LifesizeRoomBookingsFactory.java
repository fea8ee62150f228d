package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsFactory;

/**
 * Builds the directory entries for a Lifesize Room or Express: for each meeting a local contact
 * that dials it and a meeting entry that calls that contact, both named after the meeting's start
 * (in the endpoint's zone and language) and title.
 */
@Component
public class LifesizeRoomBookingsFactory extends AbstractBookingsFactory<LifesizeRoomBookings, LifesizeRoomBookingOptions> {

	@Override
	public LifesizeRoomBookings createBookings(final Endpoint endpoint, final DialStyle dialStyle, final List<Meeting> meetings, final LifesizeRoomBookingOptions options) {
		final LifesizeRoomBookings bookings = new LifesizeRoomBookings();
		// Null meetings give empty bookings without reading the options.
		if (meetings == null) {
			return bookings;
		}
		// "EEE HH:mm" prints, for example, "Mon 09:30" in the endpoint's zone and language.
		// Options must not be null once there is a meeting.
		final DateTimeFormatter startFormat = DateTimeFormat.forPattern("EEE HH:mm").withZone(options.getTimeZone()).withLocale(options.getLocale());
		for (final Meeting meeting : meetings) {
			// Quotes and line breaks would end the quoted CLI argument or the directory line.
			final String name = (startFormat.print(meeting.getStartTime()) + " " + this.getTitle(meeting)).replaceAll("[\"\\r\\n]", "'");
			// The contact and the meeting share one name, such as "Mon 09:30 Weekly sync". Two
			// meetings with the same weekday, time and title get the same name.
			final DirectoryLocalContact contact = new DirectoryLocalContact(name, this.getDialString(endpoint, dialStyle, meeting), options.getCallSpeed());
			bookings.getContacts().add(contact);
			bookings.getMeetings().add(new DirectoryMeeting(name, contact));
		}
		return bookings;
	}
}

/*
 * Turns an endpoint's meetings into a new DOM document for a Tandberg/Cisco bookings push. It has
 * a Bookings root, and each meeting gets a Booking whose children are filled from the inherited
 * id, title, timestamp and dial-string helpers. A field whose value is null is left out rather
 * than written empty.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsFactory;

/**
 * Builds the bookings document posted to a Tandberg/Cisco endpoint's {@code /bookingsputxml}: a
 * {@code Bookings} root with one {@code Booking} element per meeting, without whitespace between
 * them.
 */
@Component
public class CiscoBookingsDocumentFactory extends AbstractBookingsFactory<Document, CiscoBookingOptions> {

    @Override
    public Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
        CiscoBookingOptions options) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // createBookings declares no checked exceptions, so a parser configuration failure is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        Element bookings = document.createElement("Bookings");
        document.appendChild(bookings);
        // An empty list gives a document holding only an empty Bookings root.
        for (Meeting meeting : meetings) {
            Element booking = document.createElement("Booking");
            bookings.appendChild(booking);
            // The endpoint reports this id as the BookingId of a call joined from the booking.
            append(booking, "Id", getStableBookingId(meeting));
            append(booking, "Title", getTitle(meeting));
            append(booking, "Organizer", meeting.getOrganizer());
            append(booking, "StartTime", getTimestamp(meeting.getStartTime()));
            // Written as a whole count of seconds, so a buffer of Seconds.seconds(300) becomes
            // "300"; options and its buffer must be set, since they are read for every booking.
            append(booking, "StartTimeBuffer", String.valueOf(options.getStartTimeBuffer().getSeconds()));
            append(booking, "EndTime", getTimestamp(meeting.getEndTime()));
            append(booking, "Number", getDialString(endpoint, dialStyle, meeting));
        }
        return document;
    }

    /**
     * Adds a child element with the given text only when the text is non-null, so an absent value
     * produces no empty element in the pushed document.
     */
    private static void append(Element parent, String name, String text) {
        if (text != null) {
            Element child = parent.getOwnerDocument().createElement(name);
            child.setTextContent(text);
            parent.appendChild(child);
        }
    }
}

/*
 * Builds a namespace-aware DOM document of calendar items in the Exchange Web Services types
 * namespace for a Polycom endpoint to fetch. Each meeting becomes one CalendarItem filled from the
 * inherited id, title, timestamp and dial-string helpers. The class also exposes the inherited
 * dial-string helper unchanged.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom;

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
 * Builds the calendar items a Polycom endpoint fetches from this listener (Exchange Web Services
 * item form), and gives the dial string and title it shows for a meeting.
 */
@Component
public class PolycomBookingsDocumentFactory extends AbstractBookingsFactory<Document, Void> {

    private static final String TYPES_NAMESPACE = "http://schemas.microsoft.com/exchange/services/2006/types";

    @Override
    public Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, Void options) {
        final Document document;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The builder is namespace aware to match the createElementNS calls, which put every
            // element in the types namespace under its t: prefix.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("no XML document builder", e);
        }
        final Element items = document.createElementNS(TYPES_NAMESPACE, "t:Items");
        document.appendChild(items);
        // An empty list gives a bare Items root with no items.
        for (Meeting meeting : meetings) {
            final Element item = addElement(items, "CalendarItem", null);
            addElement(item, "ItemId", null).setAttribute("Id", getStableBookingId(meeting));
            addElement(item, "Subject", getTitle(meeting));
            addElement(item, "Start", getTimestamp(meeting.getStartTime()));
            addElement(item, "End", getTimestamp(meeting.getEndTime()));
            // The dial string is carried in Location.
            addElement(item, "Location", getDialString(endpoint, dialStyle, meeting));
            // Organizer is the only element skipped when its value is null; the others are always
            // written, empty if their text is null.
            if (meeting.getOrganizer() != null) {
                addElement(item, "Organizer", meeting.getOrganizer());
            }
        }
        return document;
    }

    /**
     * Public here so that the Polycom dispatchers can compare what an endpoint holds.
     */
    @Override
    public String getDialString(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
        return super.getDialString(endpoint, dialStyle, meeting);
    }

    /**
     * Creates a t:-prefixed element in the types namespace, sets its text only when non-null,
     * appends it to the parent and returns it so callers can add attributes or children.
     */
    private static Element addElement(Element parent, String name, String text) {
        final Element element = parent.getOwnerDocument().createElementNS(TYPES_NAMESPACE, "t:" + name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}

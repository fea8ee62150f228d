package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.icon;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsFactory;

/**
 * Builds the scheduling manager entries for a Lifesize Icon: one per meeting, keyed by its stable
 * booking id so that a later push can replace or delete it.
 */
@Component
public class LifesizeIconBookingsFactory extends AbstractBookingsFactory<ArrayNode, Void> {

  @Override
  public ArrayNode createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, Void options) {
    ArrayNode entries = JsonNodeFactory.instance.arrayNode();
    // Null meetings give an empty array instead of failing. The options are never read.
    if (meetings == null) {
      return entries;
    }
    for (Meeting meeting : meetings) {
      String id = getStableBookingId(meeting);
      // An entry without an id could never be matched again, so it is not pushed.
      if (id == null) {
        continue;
      }
      ObjectNode entry = entries.addObject();
      // The id is never null here. The other fields may be null, and ObjectNode.put stores a null
      // as a JSON null.
      entry.put("id", id);
      entry.put("subject", getTitle(meeting));
      entry.put("number", getDialString(endpoint, dialStyle, meeting));
      entry.put("start", getTimestamp(meeting.getStartTime()));
      entry.put("end", getTimestamp(meeting.getEndTime()));
    }
    return entries;
  }
}

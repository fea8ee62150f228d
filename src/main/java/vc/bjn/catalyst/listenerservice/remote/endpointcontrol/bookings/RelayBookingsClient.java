package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.util.List;
import java.util.Map;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;

/**
 * Reads the meetings, endpoints and dial styles a command or calendar push needs from Relay.
 */
public interface RelayBookingsClient {

    /**
     * @param meetingInstanceId the hexadecimal id of one occurrence of a meeting
     */
    Meeting fetchMeeting(String meetingInstanceId) throws GeneratedStormClientException;

    /**
     * Looks up a single endpoint by its id. The overload below lists endpoints by property values
     * instead.
     */
    Endpoint fetchEndpoint(String endpointId) throws GeneratedStormClientException;

    /**
     * Lists the endpoints whose properties equal all the given values; an empty map lists all.
     */
    List<Endpoint> fetchEndpoint(Map<String, ? extends Object> criteria) throws GeneratedStormClientException;

    /**
     * Lists the meetings booked on the endpoint.
     */
    List<Meeting> fetchMeetings(String endpointId) throws GeneratedStormClientException;

    /**
     * @param dialStyleId a built-in style's name, a style id known to Relay, or null for the default style
     */
    DialStyle fetchDialStyle(String dialStyleId) throws GeneratedStormClientException;
}

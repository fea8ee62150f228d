package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Builds the device-specific representation of an endpoint's meetings for a calendar push.
 *
 * @param <BOOKINGS> the representation sent to the endpoint
 * @param <OPTIONS> device-specific options, may be null
 */
public interface BookingsFactory<BOOKINGS, OPTIONS> {

    /**
     * Builds the bookings for the given meetings.
     *
     * @param endpoint the endpoint the bookings are pushed to
     * @param dialStyle the dial style used to build dial strings
     * @param meetings the meetings to book
     * @param options device-specific options
     * @return the bookings
     */
    BOOKINGS createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, OPTIONS options);
}

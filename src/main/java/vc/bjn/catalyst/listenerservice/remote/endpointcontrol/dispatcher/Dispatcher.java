package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * Drives the endpoints of one control protocol: calls, microphone and calendar.
 */
public interface Dispatcher {

    /**
     * Dials the given dial string (an address or URI) from the endpoint.
     */
    void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException;

    /**
     * Dials the meeting on the given bridge, using the dial style to build the dial string.
     */
    void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException;

    /**
     * Ends the endpoint's current call.
     */
    void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

    /**
     * Reads whether, and how, the endpoint is in a call.
     */
    CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

    /**
     * Mutes when shouldMute is true and unmutes when it is false.
     */
    void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException;

    /**
     * Writes the meetings to the endpoint's calendar.
     *
     * @return false if the push was skipped because a call is active and force is false
     */
    boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException;

    /**
     * The one control protocol this dispatcher serves.
     */
    ControlProtocol getControlProtocol();
}

package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The device's call status document, read once per poll.
 */
public class TelyEndpointState {
    /**
     * Package-private and mutable. The tely package's classes set and read it directly.
     */
    JsonNode callStatus;
}

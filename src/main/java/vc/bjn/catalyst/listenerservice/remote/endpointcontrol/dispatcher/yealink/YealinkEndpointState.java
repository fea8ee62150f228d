package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.yealink;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The device's answer to the "callingContacts" message: the active calls and the mute flag.
 */
public class YealinkEndpointState {
    /**
     * Stored as given; may be null.
     */
    private final JsonNode callingContacts;

    public YealinkEndpointState(JsonNode callingContacts) {
        this.callingContacts = callingContacts;
    }

    public JsonNode getCallingContacts() {
        return callingContacts;
    }
}

package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Call state read from a VideoOS device: its list of conferences, or null if the reply was not a
 * list.
 */
public class VideoosEndpointState {
  JsonNode conferences;
}

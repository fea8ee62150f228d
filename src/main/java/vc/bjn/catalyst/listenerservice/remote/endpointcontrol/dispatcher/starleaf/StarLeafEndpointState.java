package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.starleaf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The "calls" and "audio" sections of the endpoint's state document, read straight from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StarLeafEndpointState {
	/**
	 * Public fields let Jackson bind directly; a section missing from the document stays null.
	 */
	public JsonNode calls;
	public JsonNode audio;
}

/*
 * Controls a StarLeaf endpoint over a JSON HTTP API. Commands are posted to one action path, with
 * an "action" field naming the command. Status comes from a single state request that asks only
 * for the calls and audio sections and maps the reply onto StarLeafEndpointState. The call and
 * mute checks then read that object without making further requests. Each command opens and closes
 * its own client, while the state fetch uses the client the caller passes in.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.starleaf;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

@Component
@Profile("default")
public class StarLeafHttpDispatcher extends AbstractHttpDispatcher<StarLeafEndpointState> {

	private static final String ACTION_MICMUTE = "audio_mute";
	private static final String ACTION_HANGUP = "hangup";
	private static final String ACTION_DIAL = "dial";
	private static final String PATH_ACTION = "/action";
	private static final String PATH_STATE = "/state";
	
	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws ExternalSystemException {
		try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
			// For a dial the JSON body is {"action":"dial","number":<bridgeAddress>}.
			Map<String, Object> params = new HashMap<>();
			params.put("action", ACTION_DIAL);
			params.put("number", bridgeAddress);

			endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_ACTION)
				.request()
				.post(Entity.json(params), String.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw transformHttpException(e, endpoint);
		}
	}
	
	@Override
	public void hangUp(Endpoint endpoint) throws ExternalSystemException {
		try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
			Map<String, Object> params = new HashMap<>();
			params.put("action", ACTION_HANGUP);
			
			endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_ACTION)
				.request()
				.post(Entity.json(params), String.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw transformHttpException(e, endpoint);
		}		
	}
	
	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException {
		try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
			Map<String, Object> params = new HashMap<>();
			params.put("action", ACTION_MICMUTE);
			// The key is chosen by the flag and its value is true, so muting posts
			// {"action":"audio_mute","on":true} and unmuting uses "off"; because the body names
			// the target state, no prior read is needed.
			params.put(shouldMute ? "on" : "off", true);

			endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_ACTION)
				.request()
				.post(Entity.json(params), String.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw transformHttpException(e, endpoint);
		}
	}

	@Override
	public StarLeafEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ExternalSystemException {
		try {
			// The filter limits the reply to the calls and audio sections, which are the only
			// parts the checks below read.
			return endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_STATE)
				.queryParam("filter", "calls,audio")
				.request()
				.get(StarLeafEndpointState.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw transformHttpException(e, endpoint);
		}

	}
	
	@Override
	public boolean isCallActive(Endpoint endpoint, Client client, StarLeafEndpointState state) throws ExternalSystemException {
		// A call counts as active when the list under calls has at least one entry, so an empty
		// list means no call; this relies on state from fetchEndpointState and makes no request of
		// its own.
		return state.calls.get("list").size() > 0;
	}

	@Override
	public String getCallActiveInfo(Endpoint endpoint, Client client, StarLeafEndpointState state) {
		return null;
	}
	
	@Override
	public boolean isMicrophoneMuted(Endpoint endpoint, Client client, StarLeafEndpointState state) throws ExternalSystemException {
		// Reads the mute flag from the audio section of the already fetched state, without a
		// network call.
		return state.audio.get("mute").asBoolean();
	}
	
	@Override
	public CallState getSystemDetails(Endpoint endpoint, Client client, StarLeafEndpointState state) throws ExternalSystemException {
		return null;
	}

	@Override
	public ControlProtocol getControlProtocol() {
		return ControlProtocol.STARLEAF_HTTP;
	}

}

/*
 * Controls a Tely endpoint through its HTTP API under /api/v1/. Each command (SIP dial, native
 * meeting join, hang up, mute) opens its own short-lived Jersey client, serializes a small map to
 * JSON, percent-encodes it into a single "value" query parameter and POSTs with no body. State
 * reads differ: fetchEndpointState loads the "callstatus" JSON once into a TelyEndpointState, and
 * isCallActive and isMicrophoneMuted only interpret that snapshot, so the fetch must come first.
 * Transport and HTTP errors are turned into ExternalSystemException by transformHttpException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.uri.UriComponent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.helios.common.enums.Cluster;

/**
 * Registered as a Spring bean only when the "default" profile is active.
 */
@Component
@Profile("default")
public class TelyHttpDispatcher extends AbstractHttpDispatcher<TelyEndpointState> {
    /**
     * Used only by jsonToQueryParam to serialize command payloads.
     */
    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        // The try-with-resources closes this per-call client when the request finishes or fails.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                // Serialized as {"touri":"<bridgeAddress>"} before encoding.
                Map<String, String> valueParam = Collections.singletonMap("touri", bridgeAddress);
                // The response body is read as a String and discarded, so success means only that
                // no exception was raised.
                getWebTarget(client, endpoint)
                        .path("service/sip/call/start/")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException ex) {
                throw transformHttpException(ex, endpoint);
            }
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException {
        // meetings on the production cluster with a meeting id are joined natively instead of via a dial string
        boolean isProdMeeting = (meeting.getCluster() == null || Cluster.PROD.equals(meeting.getCluster())) && meeting.getMeetingId() != null;

        if (isProdMeeting) {
            dialAndJoinNativeBlueJeansMeeting(endpoint, meeting);
        } else {
            // The dial string combines the bridge address, meeting, dial style and the endpoint's
            // address style, and is then sent through the plain SIP dial.
            String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle());
            dial(endpoint, dialString);
        }
    }

    /**
     * Joins by meeting id and passcode instead of by dial string.
     */
    public void dialAndJoinNativeBlueJeansMeeting(Endpoint endpoint, Meeting meeting) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                Map<String, String> valueParam = new HashMap<>();
                valueParam.put("meetingid", meeting.getMeetingId());
                // A null passcode is sent as an empty string, so the "passcode" key is always
                // present in the JSON.
                valueParam.put("passcode", meeting.getPasscode() == null ? "" : meeting.getPasscode());

                getWebTarget(client, endpoint)
                        .path("service/bluejeans/call/start/")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException ex) {
                throw transformHttpException(ex, endpoint);
            }
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                // A fixed callid of -1 is sent, so hanging up needs no prior state fetch.
                Map<String, Integer> valueParam = Collections.singletonMap("callid", -1);
                getWebTarget(client, endpoint)
                        .path("service/bluejeans/call/end/")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException ex) {
                throw transformHttpException(ex, endpoint);
            }
        }
    }

    @Override
    public TelyEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        try {
            TelyEndpointState endpointState = new TelyEndpointState();
            // The whole callstatus JSON is kept as is. The client belongs to the caller and is not
            // closed here.
            endpointState.callStatus = getWebTarget(client, endpoint)
                    .path("callstatus")
                    .request()
                    .get(JsonNode.class);
            return endpointState;
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, TelyEndpointState state)
            throws ListenerServiceException.ExternalSystemException {
        // Jackson's asBoolean turns a boolean true, the text "true" or a nonzero number into true;
        // any other value gives false.
        return state.callStatus.get("incall").asBoolean();
    }

    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, TelyEndpointState state) {
        return null;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TelyEndpointState state)
            throws ListenerServiceException.ExternalSystemException {
        if (isCallActive(endpoint, client, state)) {
            // The call id text is used as a key into the first element of the "status" array. For
            // example, callid "7" reads status[0]["7"].audiomuted.
            String callId = state.callStatus.get("callid").textValue();
            return state.callStatus.get("status").get(0).get(callId).get("audiomuted").asBoolean();
        } else {
            // When no call is active the microphone is reported as unmuted, and the status array
            // is not read.
            return false;
        }
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, TelyEndpointState state) throws ListenerServiceException.ExternalSystemException {
        return null;
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                Map<String, Boolean> valueParam = Collections.singletonMap("mutemic", shouldMute);
                // Unlike the other commands, the Response is closed directly rather than read into
                // a String.
                getWebTarget(client, endpoint)
                        .path("service/sip/call/mutemic")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request()
                        .post(null)
                        .close();
            } catch (ProcessingException | WebApplicationException ex) {
                throw transformHttpException(ex, endpoint);
            }
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TELY_HTTP;
    }

    /**
     * Every request goes to the endpoint base, then /api/v1/, then the operation path, with
     * TelyErrorInterceptor registered on the target.
     */
    private WebTarget getWebTarget(Client client, Endpoint endpoint) {
        return endpointTargetFactory
                .forEndpoint(client, endpoint)
                .path("/api/v1/")
                .register(TelyErrorInterceptor.class);
    }

    private String jsonToQueryParam(Object jsonObject) {
        try {
            String payload = objectMapper.writeValueAsString(jsonObject);
            // Characters that are not allowed in a query parameter, such as the braces and quotes
            // in {"mutemic":true}, are percent-encoded.
            return UriComponent.contextualEncode(payload, UriComponent.Type.QUERY_PARAM);

        } catch (JsonProcessingException e) {
            // Wrapped unchecked, so serialization failures are not turned into
            // ExternalSystemException.
            throw new RuntimeException("failed to convert JSON to query param", e);
        }
    }
}

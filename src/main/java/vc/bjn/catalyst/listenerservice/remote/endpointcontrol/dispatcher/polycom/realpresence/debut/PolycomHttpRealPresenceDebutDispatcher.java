/*
 * Controls one family of Polycom endpoints through a JSON REST API under /api/ on the endpoint. It
 * dials, hangs up, mutes, reads call and device state, and pushes calendar settings. Every request
 * passes through the private sendCommand pair, which builds the target from the inherited
 * endpointTargetFactory, puts parameters in the query string for GETs and in a JSON body for other
 * verbs, and converts JAX-RS failures with the inherited transformHttpException. Methods without a
 * Client parameter open and close their own client, while the others use the caller's.
 * fetchEndpointState captures the call_info reply once, and isCallActive and getCallActiveInfo
 * only read that stored JSON.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.debut;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;

/**
 * Class for communicating with Polycom RealPresence Debut and related endpoints.
 */
@Component
@Profile("default")
public class PolycomHttpRealPresenceDebutDispatcher extends PolycomHttpDispatcher<DebutEndpointState> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpRealPresenceDebutDispatcher.class);

    /**
     * Prefix joined in front of every command path, so calls/call_info is requested at
     * /api/calls/call_info on the endpoint.
     */
    private static final String API_ROOT = "/api/";

    // REST commands
    private static final String COMMAND_DIAL = "calls/make_call";
    private static final String COMMAND_HANGUP = "calls/drop_call";
    private static final String COMMAND_CALL_INFO = "calls/call_info";
    private static final String COMMAND_MIC_MUTE = "calls/audio_mute";
    private static final String COMMAND_SYSTEM = "settings";

    // Parameters
    private static final String PARAM_DIAL_URI = "uri";
    private static final String PARAM_DISPLAY_NAME = "display_name";
    private static final String PARAM_RATE = "rate";
    private static final String PARAM_CALL_TYPE = "call_type";
    private static final String PARAM_KEYS = "keys";

    /**
     * Loaded once per dispatcher with the JVM's default locale; dial reads its display name from
     * this bundle, and a missing key would make getString throw MissingResourceException.
     */
    private final ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());


    @Override
    public void dial(Endpoint endpoint, String bridgeAddress)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
            Map<String, Object> params = new HashMap<>();
            params.put(PARAM_DIAL_URI, bridgeAddress);
            params.put(PARAM_DISPLAY_NAME, strings.getString("bluejeans"));
            // The call rate is fixed at 4096 for every dial; no per-endpoint value is consulted.
            params.put(PARAM_RATE, 4096);
            // getForEndpoint picks one of the three call_type strings "0", "1" or "2" from the
            // endpoint's signaling protocol.
            params.put(PARAM_CALL_TYPE, SignalingProtocol.getForEndpoint(endpoint, "0", "1", "2"));
            // A String is requested only so the reply body is consumed; its content is discarded.
            sendCommand(client, endpoint, HttpMethod.POST, COMMAND_DIAL, params, String.class);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint)
            throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
            // Null params means the DELETE carries neither a body nor query parameters.
            sendCommand(client, endpoint, HttpMethod.DELETE, COMMAND_HANGUP, null);
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
            // Sends the JSON body {"enableMute": true} or false with a PUT to the same resource
            // that isMicrophoneMuted reads.
            Map<String, Object> params = ImmutableMap.of("enableMute", shouldMute);
            sendCommand(client, endpoint, HttpMethod.PUT, COMMAND_MIC_MUTE, params);
        }
    }

    @Override
    public DebutEndpointState fetchEndpointState(Endpoint endpoint, Client client)
            throws ListenerServiceException.ExternalSystemException {

        DebutEndpointState state = new DebutEndpointState();
        // Only call_info is fetched here; a null result is treated as no call by isCallActive and
        // getCallActiveInfo.
        state.callInfo = sendCommand(client, endpoint, HttpMethod.GET, COMMAND_CALL_INFO, null);
        return state;
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, DebutEndpointState state)
            throws ListenerServiceException.ExternalSystemException {

        if (state == null || state.callInfo == null) {
            return false;
        }
        // A missing or non-numeric count falls back to 0; for example, a reply with count 1
        // reports an active call, while count 0 or no count field reports none.
        return state.callInfo.path("count").asInt(0) > 0;
    }

    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, DebutEndpointState state)
        throws ListenerServiceException.ExternalSystemException {

        if (state == null || state.callInfo == null) {
            return null;
        }
        // Takes the uri of the first entry in the data array; path never throws on absent nodes,
        // so a missing array or an empty list yields null instead of an exception.
        return state.callInfo.path("data").path(0).path("uri").asText(null);
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, DebutEndpointState state)
            throws ListenerServiceException.ExternalSystemException {

        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_KEYS, "deviceInfo");
        // Each settings key is requested as its own GET query, e.g. settings?keys=deviceInfo, and
        // the value is expected to be nested under that key in the reply.
        JsonNode response = sendCommand(client, endpoint, HttpMethod.GET, COMMAND_SYSTEM, params);

        CallState callState = new CallState();
        // The model is set only when both deviceInfo and its model field are present; otherwise
        // that CallState field keeps its default.
        if (response != null && response.has("deviceInfo") && response.get("deviceInfo").has("model")) {
            callState.setSystemModelName(response.get("deviceInfo").get("model").asText(null));
        }

        // A fresh map is built so that only softVersion is sent in the second query.
        params = new HashMap<>();
        params.put(PARAM_KEYS, "softVersion");
        response = sendCommand(client, endpoint, HttpMethod.GET, COMMAND_SYSTEM, params);
        if (response != null && response.has("softVersion")) {
            callState.setSoftwareVersion(response.get("softVersion").asText(null));
        }

        return callState;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, DebutEndpointState unused)
        throws ListenerServiceException.ExternalSystemException {

        // The passed state is ignored; the mute status is read live from audio_mute.
        JsonNode response = sendCommand(client, endpoint, HttpMethod.GET, COMMAND_MIC_MUTE, null);
        // booleanValue returns false for a missing or non-boolean mute field, so an unexpected
        // reply reads as unmuted.
        return response.path("mute").booleanValue();
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
            throws ListenerServiceException.ExternalSystemException {

        // Pushes unconditionally, without comparing against the meetings already on the endpoint.
        boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();
        // Declared outside the try so that the finally block can close it after the client block
        // has ended.
        Response response = null;
        try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
            PolycomCalendarConfig calendarConfig = new DebutCalendarConfig();
            // populateCalendarConfig receives enableCalendarPush, which is true only when the
            // endpoint's push mode is ENABLED.
            populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush);
            // The config is wrapped under calendarSettings and sent as the JSON body of a PUT to
            // settings.
            Map<String, Object> params = ImmutableMap.of("calendarSettings", calendarConfig);
            // Asking for Response.class returns the raw response, which must then be closed
            // explicitly in the finally block.
            response = sendCommand(client, endpoint, HttpMethod.PUT, COMMAND_SYSTEM, params, Response.class);
        } catch (UnknownHostException ex) {
            // Only the host lookup failure is logged and answered with false, as nothing was sent;
            // HTTP failures from sendCommand still propagate.
            LOGGER.error("Unable to determine this machine's IP address; Polycom RealPresence Debut calendar pushes " +
                "won't work.");
            return false;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable ignored) {
                    // Failures while closing the response are ignored.
                }
            }
        }
        // Returns true once the push was sent.
        return true;
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT;
    }

    private JsonNode sendCommand(Client client, Endpoint endpoint, HttpMethod verb, String command,
                                 Map<String, Object> params)
        throws ListenerServiceException.ExternalSystemException {

        return sendCommand(client, endpoint, verb, command, params, JsonNode.class);
    }

    /**
     * responseClass decides how the reply is read: JsonNode for parsed data, String to discard the
     * body, or Response to get the raw response.
     */
    private <T> T sendCommand(Client client, Endpoint endpoint, HttpMethod verb, String command,
                              Map<String, Object> params, Class<T> responseClass)
            throws ListenerServiceException.ExternalSystemException {

        T result;
        try {
            Entity<Map<String, Object>> requestBody = null;
            // GETs and calls with null params send no body; the null Entity leaves the request
            // body empty.
            if (null != params && verb != HttpMethod.GET) {
                requestBody = Entity.json(params);
            }
            WebTarget webTarget = endpointTargetFactory.forEndpoint(client, endpoint).path(API_ROOT).path(command);
            // Unlike other verbs, Debut parameters on GETs are query params, not request bodies.
            if (verb == HttpMethod.GET && params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // WebTarget is immutable, so queryParam returns a new target that must be
                    // reassigned; for example, keys=softVersion turns the target into
                    // settings?keys=softVersion.
                    webTarget = webTarget.queryParam(entry.getKey(), entry.getValue());
                }
            }

            // verb.name() supplies the method string, such as PUT; connection failures, and error
            // statuses for reply types other than Response, surface as the exceptions caught
            // below.
            result = webTarget.request().method(verb.name(), requestBody, responseClass);
        } catch (ProcessingException | WebApplicationException e) {
            // Both JAX-RS failure kinds are converted by the inherited transformHttpException into
            // the exception this method throws.
            throw transformHttpException(e, endpoint);
        }
        return result;
    }
}

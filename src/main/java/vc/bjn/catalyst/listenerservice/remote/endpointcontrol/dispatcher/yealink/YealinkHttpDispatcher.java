/*
 * Controls a Yealink endpoint through its servlet message interface. Every request goes through
 * sendCommand, which targets servlet?p=home&q=sendmsg&msgtype=<type>, adds any extra query
 * parameters and an optional form body, and maps transport and HTTP errors through
 * transformHttpException. dial and hangUp compare the device's plain-text reply with an expected
 * word and throw with request and response wire dumps when it differs, while mute ignores the
 * reply. fetchEndpointState loads the callingContacts JSON once, and isCallActive and
 * isMicrophoneMuted read that snapshot. dialAndJoin only substitutes a default dial style and then
 * defers to the base class.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.yealink;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.logging.WireLogDumper;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

@Component
@Profile("default")
public class YealinkHttpDispatcher extends AbstractHttpDispatcher<YealinkEndpointState> {
    @Override
    public void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            // Both values come from the same selector with the same endpoint, so they stay paired
            // by position. For example, the second choice gives "4" together with "H.323 IP Call".
            String callType = SignalingProtocol.getForEndpoint(endpoint, "0", "4", "5");
            String callTypeValue = SignalingProtocol.getForEndpoint(endpoint, "Auto", "H.323 IP Call", "SIP IP Call");
            Map<String, String> body = new HashMap<>();

            body.put("name", dialString);
            // The protocol field is always left blank and bandwidth is always "0"; only the name
            // and call type vary.
            body.put("protocol", "");
            body.put("bandwidth", "0");
            body.put("calltype", callType);
            body.put("calltypevalue", callTypeValue);

            String responseBody = sendCommand(endpoint, client, "video", HttpMethod.POST, null, body, String.class);
            // Only the exact reply "ok" counts as success. Any other text throws, with a null
            // cause because no Java exception occurred, plus the wire dumps.
            if (!"ok".equals(responseBody)) {
                throw new ListenerServiceException.ExternalSystemResponseException(
                        "Endpoint failed to dial: " + responseBody, null, endpoint,
                        WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse()
                );
            }
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle)
            throws ListenerServiceException.ExternalSystemException {
        // provision a default dial style in case the endpoint has no dial style configured
        if (endpoint.getDialStyle() == null) {
            // The check is on the endpoint's own dial style, not the argument, so a passed
            // dialStyle is replaced whenever the endpoint has none configured.
            dialStyle = BuiltInDialStyles.IP_PLUS.dialStyle;
        }

        super.dialAndJoin(endpoint, bridgeAddress, meeting, dialStyle);
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            // callid=all is sent, so no call id has to be tracked.
            Map<String, String> parameters = ImmutableMap.of(
                    "callid", "all"
            );
            String responseBody = sendCommand(endpoint, client, "hangup", HttpMethod.GET, parameters, null, String.class);
            // Success requires the reply to equal this exact string character for character;
            // anything else throws with the wire dumps.
            if (!"complated".equals(responseBody)) {
                throw new ListenerServiceException.ExternalSystemResponseException(
                        "Endpoint failed to hang up: " + responseBody, null, endpoint,
                        WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse()
                );
            }
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            // BooleanUtils.toInteger maps true to 1 and false to 0, so muting sends value=1.
            Map<String, Integer> parameters = ImmutableMap.of(
                    "value", BooleanUtils.toInteger(shouldMute)
            );
            // The reply is not checked, so only transport or HTTP errors are reported.
            sendCommand(endpoint, client, "mute", HttpMethod.GET, parameters, null, String.class);
        }
    }

    @Override
    public YealinkEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        // One GET per state fetch, using the caller's client, which is not closed here.
        return new YealinkEndpointState(sendCommand(endpoint, client,"callingContacts", HttpMethod.GET, null, null, JsonNode.class));
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, YealinkEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // path returns a missing node when "list" is absent, and its size is 0, so a missing list
        // means no active call.
        return state.getCallingContacts().path("list").size() > 0;
    }

    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, YealinkEndpointState state) {
        return null;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, YealinkEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // A missing "mute" field gives false via path and asBoolean.
        return state.getCallingContacts().path("mute").asBoolean();
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, YealinkEndpointState state) throws ListenerServiceException.ExternalSystemException {
        return null;
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.YEALINK_HTTP_VC;
    }

    private <T> T sendCommand(Endpoint endpoint, Client client, String messageType, HttpMethod verb,
                              Map<String, ? extends Object> parameters, Map<String, String> body, Class<T> responseClass)
            throws ListenerServiceException.ExternalSystemException {
        try {
            // A null body means no entity, as used for GET. Otherwise the map is copied into a
            // form and sent as form-urlencoded.
            Entity<Form> requestBody = (body == null) ? null : Entity.form(new MultivaluedHashMap<>(body));
            WebTarget target = endpointTargetFactory
                    .forEndpoint(client, endpoint)
                    .path("servlet")
                    .queryParam("p", "home")
                    .queryParam("q", "sendmsg")
                    .queryParam("msgtype", messageType);

            // Extra parameters are appended after the fixed ones. For example, hangUp produces
            // ...&msgtype=hangup&callid=all.
            if (parameters != null) {
                for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
                    target = target.queryParam(parameter.getKey(), parameter.getValue());
                }
            }

            // The HTTP verb is taken from the enum name, and the reply is read straight into
            // responseClass.
            return target
                    .request()
                    .method(verb.name(), requestBody, responseClass);
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }
}

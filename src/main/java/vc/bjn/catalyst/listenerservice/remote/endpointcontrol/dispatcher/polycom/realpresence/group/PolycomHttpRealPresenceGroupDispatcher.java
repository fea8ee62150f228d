/*
 * Controls a second family of Polycom endpoints through a REST API under /rest/, addressing the
 * active conference as index 0. Each operation builds its target from the inherited
 * endpointTargetFactory, sends either form-encoded or JSON data, and converts ProcessingException
 * and WebApplicationException with the inherited transformHttpException. Methods without a Client
 * parameter open and close their own client, while the others use the caller's. fetchEndpointState
 * stores the conferences list, which isCallActive and getCallActiveInfo then read without making
 * further requests. Calendar pushes are sent only when the inherited shouldUpdateMeetings reports
 * a change.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.group;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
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
 * Class for talking to Polycom RealPresence Group and related endpoints.
 */
@Component
@Profile("default")
public class PolycomHttpRealPresenceGroupDispatcher extends PolycomHttpDispatcher<GroupEndpointState> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpRealPresenceGroupDispatcher.class);

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
            // Build the form we'll need to POST.
            Form dialParams = new Form();
            dialParams.param("address", bridgeAddress);
            // Parameters are sent as strings, including numeric and enumerated values.
            dialParams.param("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
            // TODO: Default call rate param should come from DB.
            dialParams.param("rate", String.valueOf(1472));

            // Try starting a new conference first; if that is rejected (e.g. already in a call),
            // add a connection to the existing conference instead.
            try {
                // The first POST to /rest/conferences tries to start a conference. Any error
                // status raises WebApplicationException and moves on to the fallback, while a
                // connection-level ProcessingException skips the fallback and is converted below.
                endpointTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences").request()
                    .post(Entity.form(dialParams), String.class);
            } catch (WebApplicationException wae) {
                try {
                    // The fallback posts the same form to the connections of conference 0; its
                    // failures are converted, and the first attempt's error is dropped.
                    endpointTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences/0/connections").
                        request().post(Entity.form(dialParams), String.class);
                } catch (ProcessingException | WebApplicationException e) {
                    throw transformHttpException(e, endpoint);
                }
            } catch (ProcessingException pe) {
                throw transformHttpException(pe, endpoint);
            }
        }
    }

    @Override
    public void hangUp(Endpoint endpoint)
            throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
            // The form action=hangup is posted to conference 0; the catch sits outside the
            // resource block, so the client is already closed when the exception is converted.
            WebTarget webTarget = endpointTargetFactory.forEndpoint(client, endpoint);
            // Hang up via a form-encoded action on the active conference.
            webTarget.path("/rest/conferences/0").request()
                .post(Entity.form(new Form("action", "hangup")), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public GroupEndpointState fetchEndpointState(Endpoint endpoint, Client client)
            throws ListenerServiceException.ExternalSystemException {

        GroupEndpointState state = new GroupEndpointState();
        WebTarget webTarget = endpointTargetFactory.forEndpoint(client, endpoint);
        try {
            // The whole conferences list is stored as JSON; its shape is checked only later by the
            // readers.
            state.conferences = webTarget.path("/rest/conferences").request().get(JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
        return state;
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, GroupEndpointState state)
            throws ListenerServiceException.ExternalSystemException {
        // state itself must not be null here; only a null conferences field counts as no call.
        if (state.conferences == null) {
            return false;
        } else {
            // path returns a missing node for absent entries, and its size is 0, so an empty list
            // or a conference without connections reports no call; for example,
            // [{connections:[{...}]}] reports an active call.
            return 0 != state.conferences.path(0).path("connections").size();
        }
    }

    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, GroupEndpointState state)
        throws ListenerServiceException.ExternalSystemException {
        if (state.conferences == null) {
            return null;
        } else {
            // Reads the address of the first connection in the first conference; asText(null)
            // yields null when any step of that chain is missing.
            return state.conferences.path(0).path("connections").path(0).path("address").asText(null);
        }
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, GroupEndpointState state)
        throws ListenerServiceException.ExternalSystemException {

        WebTarget webTarget = endpointTargetFactory.forEndpoint(client, endpoint);
        try {
            // The endpoint answers with a bare JSON boolean, so booleanValue reads it directly;
            // any non-boolean reply becomes false.
            JsonNode responseEntity = webTarget.path("/rest/audio/muted").request().get(JsonNode.class);
            return responseEntity.booleanValue();
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
            WebTarget webTarget = endpointTargetFactory.forEndpoint(client, endpoint);
            // Sends a bare JSON true or false by PUT to the resource that isMicrophoneMuted reads;
            // the String reply is discarded.
            webTarget.path("/rest/audio/muted").request()
                    .put(Entity.json(BooleanNode.valueOf(shouldMute)), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, GroupEndpointState state)
            throws ListenerServiceException.ExternalSystemException {
        WebTarget webTarget = endpointTargetFactory.forEndpoint(client, endpoint);
        // Stays null only if the request throws, and the catch then rethrows, so a normal return
        // never gives null.
        CallState systemDetails = null;
        try {
            JsonNode response = webTarget.path("/rest/system").request().get(JsonNode.class);
            systemDetails = new CallState();
            if (response.has("model")) {
                systemDetails.setSystemModelName(response.get("model").asText());
            }
            if (response.has("softwareVersion")) {
                // A JSON null version reads as none; build is read through path, so an absent
                // build gives null and leaves the version unchanged.
                String softwareVersion = response.get("softwareVersion").asText("none");
                String build = response.path("build").asText(null);
                // Append the build only when the version string doesn't already contain it.
                if (build != null && !softwareVersion.contains(build)) {
                    // For example, version 2.0 with build 15 becomes 2.0-15, while version 2.0-15
                    // with build 15 is kept as is because it already contains 15.
                    systemDetails.setSoftwareVersion(softwareVersion + "-" + build);
                } else {
                    systemDetails.setSoftwareVersion(softwareVersion);
                }
            }
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
        return systemDetails;
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
            throws ListenerServiceException.ExternalSystemException {

        if (shouldUpdateMeetings(endpoint, dialStyle, meetings)) {
            // Passed to populateCalendarConfig; it is true only for the ENABLED push mode.
            boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();
            try (AutoCloseableClient client = this.endpointTargetFactory.newAutoCloseableClient()) {
                WebTarget webTarget = endpointTargetFactory.forEndpoint(client, endpoint);
                PolycomCalendarConfig calendarConfig = new GroupCalendarConfig();
                populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush);
                // The calendar config is posted as JSON to /rest/config; an error status raises
                // WebApplicationException and is converted below.
                webTarget.path("/rest/config").request().post(Entity.json(calendarConfig), String.class);
            } catch (UnknownHostException ex) {
                // An UnknownHostException raised inside the block is logged and answered with
                // false instead of propagating.
                LOGGER.error("Unable to determine this machine's IP address; Polycom RealPresence Group calendar " +
                    "pushes won't work.");
                return false;
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        } else {
            LOGGER.info("Meetings are the same as on the endpoint, no push required");
            return false;
        }
        // True means a push was sent; false covers both the unchanged-meetings case and the
        // host-lookup failure.
        return true;
    }

    @Override
    protected String getCalendarServerAddress(String hostAddress, Set<Integer> successfulListeningPorts) {
        // Returns the host address unchanged and ignores the set of listening ports.
        return hostAddress;
    }

    @Override
    public ControlProtocol getControlProtocol() {
        // Identifies this dispatcher with a different control-protocol constant from the one the
        // Debut dispatcher reports.
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE;
    }
}

/*
 * Drives endpoints through a Mesh web service: each action becomes an HTTP call under the
 * endpoint's meshBaseUri, then its IP address, then an action segment such as status, join,
 * hangup, mutemicrophone or meetings. Every public operation first checks that a base URI is set,
 * builds an authenticated target via getWebTarget, and stamps the Mesh version header. Any
 * response outside the 2xx family goes to reportErrors, which always throws. Jersey transport and
 * HTTP exceptions are converted by the inherited transformHttpException. Dialing reads the status
 * first and skips the join when a call is already active.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.mesh;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.EndpointCapability;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.logging.WireLogDumper;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

/**
 * Spring bean, active only under the "default" profile, that handles endpoints whose control
 * protocol is MESH; the state type it hands to the base class is MeshEndpointState.
 */
@Component
@Profile({ "default" })
public class MeshDispatcher extends AbstractHttpDispatcher<MeshEndpointState> {

    // Sent as the value of the version header on every request, and reported as the software
    // version in getSystemDetails.
    private static final int MESH_API_VERSION = 1;
    private static final String MESH_VERSION_HEADER = "X-bjn-mesh-version";
    private static final Logger LOGGER = LoggerFactory.getLogger(MeshDispatcher.class);

    // Builds the target from the endpoint's meshBaseUri and then applies auth; an
    // EncryptionException becomes AuthenticationFailed, carrying the username and whether a
    // non-blank password was set, but never the password itself.
    private WebTarget getWebTarget(final Client client, final Endpoint endpoint) throws ListenerServiceException.ExternalSystemResponseException {
        WebTarget target = endpointTargetFactory.getTarget(client, URI.create(endpoint.getMeshBaseUri()));

        try{
            target = endpointTargetFactory.configureAuth(endpoint, endpoint.getControlProtocol(), target);
        }catch(EncryptionException e){
            throw new ListenerServiceException.AuthenticationFailed(e,endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), null, null);
        }
        return target;
    }

    @Override
    public void dial(final Endpoint endpoint, final String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        checkUriValidity(endpoint);
        dialWithString(endpoint, bridgeAddress, null, null, bridgeAddress);
    }

    @Override
    public void dialAndJoin(final Endpoint endpoint, final String bridgeAddress, final Meeting meeting, final DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException {
        checkUriValidity(endpoint);
        String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle());
        dialWithString(endpoint, dialString, meeting.getMeetingId(), meeting.getPasscode(), bridgeAddress);
    }

    // Adds the header "X-bjn-mesh-version: 1" and logs the builder at debug level.
    private Invocation.Builder addVersionHeader(Invocation.Builder request){
        LOGGER.debug("request["+request+"]("+MESH_VERSION_HEADER+","+MESH_API_VERSION+")");
        return request.header(MESH_VERSION_HEADER, String.valueOf(MESH_API_VERSION));
    }

    // One client serves both the status check and the join, and try-with-resources closes it on
    // every exit path, including the early return.
    private void dialWithString(final Endpoint endpoint, final String dialString, final String meetingId, final String passcode, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()){

            MeshEndpointState meshEndpointState = fetchEndpointState(endpoint, client);

            // Reading the status first means a busy endpoint is left alone; the method returns
            // normally, so callers cannot tell a skipped dial from a sent one.
            if(isCallActive(endpoint, client, meshEndpointState)){
                LOGGER.info("Endpoint "+endpoint+" is already in a call. Not dialing.");
                return;
            }

            WebTarget target = getWebTarget(client, endpoint)
                    .path(endpoint.getIpAddress())
                    .path("join")
                    .queryParam("dialString", dialString);

            // Example: dial(endpoint, "x") yields .../<ip>/join?dialString=x&bridgeAddress=x,
            // since meetingId and passcode are null there and are omitted.
            target = appendIfNotNull(target,"meetingId", meetingId);
            target = appendIfNotNull(target,"passcode", passcode);
            target = appendIfNotNull(target,"bridgeAddress", bridgeAddress);

            warnIfNotHttps(target);
            // Runs after getWebTarget has configured auth, so the posted JSON body carries no
            // credentials; this clears them on the caller's Endpoint object itself.
            nullCredentials(endpoint);
            Response response = addVersionHeader(target.request()).post(Entity.json(endpoint));

            if (!Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                reportErrors(endpoint, response);
            }

        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }

    }

    @Override
    public void hangUp(final Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        checkUriValidity(endpoint);

        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {

            WebTarget target = getWebTarget(client, endpoint)
                    .path(endpoint.getIpAddress())
                    .path("hangup");

            warnIfNotHttps(target);
            nullCredentials(endpoint);

            Response response = addVersionHeader(target.request()).post(Entity.json(endpoint));

            if (!Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                reportErrors(endpoint, response);
            }

        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }

    }

    // Mutates the passed object, so any later use of this Endpoint by the caller sees null
    // username and password.
    private void nullCredentials(Endpoint endpoint){
        endpoint.setUsername(null);
        endpoint.setPassword(null);
    }

    @Override
    public MeshEndpointState fetchEndpointState(final Endpoint endpoint, final Client client) throws ListenerServiceException.ExternalSystemException {
        checkUriValidity(endpoint);
        WebTarget target = null;
        try{
             target = getWebTarget(client, endpoint)
                    .path(endpoint.getIpAddress())
                    .path("status");

             warnIfNotHttps(target);

             // Port and name are sent only when present; toString is applied, so a port of 8443
             // becomes port=8443.
             target = appendIfNotNull(target, "port",endpoint.getPort());

             target = appendIfNotNull(target, "name",endpoint.getName());

             if(endpoint.getCustomData() != null) {
                 Map<String, String> customData = endpoint.getCustomData();
                 // Each custom data entry becomes a prefixed query parameter; for example {room:
                 // "A"} adds customData.room=A.
                 for(Map.Entry<String,String> entry: customData.entrySet()){
                     target = target.queryParam("customData." + entry.getKey(), entry.getValue());
                 }
             }

            Response response = addVersionHeader(target.request()).get();

            if (Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                // The body must be a JSON object with both boolean keys, e.g.
                // {"callActive":true,"microphoneMuted":false}; if either key is missing, the
                // exception below is thrown instead of a partial state.
                Map<String,Boolean> map = response.readEntity(new GenericType<Map<String,Boolean>>(){});
                Boolean active = map.get("callActive");
                Boolean isMicrophoneMuted = map.get("microphoneMuted");
                if(active != null && isMicrophoneMuted != null) {
                    MeshEndpointState responseState = new MeshEndpointState();
                    responseState.setCallActive(active);
                    responseState.setMicrophoneMuted(isMicrophoneMuted);
                    return responseState;
                }else{
                    throw new ListenerServiceException.ExternalSystemResponseException("Unexpected data received from Mesh Service. Correct format is { \"callActive\" : true, \"microphoneMuted\": true } (or false)", null, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
                }
            } else {
                reportErrors(endpoint, response);
                return null;//never executed
            }

        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }


    // Same query building as fetchEndpointState, but against the capabilities path; the JSON body
    // is read directly into a map from EndpointCapability to Boolean.
    public Map<EndpointCapability, Boolean> fetchCapabilities(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException{
        checkUriValidity(endpoint);
        WebTarget target = null;
        try{
            target = getWebTarget(client, endpoint)
                    .path(endpoint.getIpAddress())
                    .path("capabilities");

            warnIfNotHttps(target);

            target = appendIfNotNull(target, "port",endpoint.getPort());

            target = appendIfNotNull(target, "name",endpoint.getName());

            if(endpoint.getCustomData() != null) {
                Map<String, String> customData = endpoint.getCustomData();
                for(Map.Entry<String,String> entry: customData.entrySet()){
                    target = target.queryParam("customData." + entry.getKey(), entry.getValue());
                }
            }

            Response response = addVersionHeader(target.request()).get();

            if (Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                return response.readEntity(new GenericType<Map<EndpointCapability,Boolean>>(){});
            } else {
                reportErrors(endpoint, response);
                return null;//never executed
            }

        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(final Endpoint endpoint, final Client client, final MeshEndpointState state) throws ListenerServiceException.ExternalSystemResponseException {
        return state.isCallActive();
    }

    @Override
    public String getCallActiveInfo(final Endpoint endpoint, final Client client, final MeshEndpointState state) {
        return null;
    }

    @Override
    public boolean isMicrophoneMuted(final Endpoint endpoint, final Client client, final MeshEndpointState state) throws ListenerServiceException.ExternalSystemResponseException {
        return state.isMicrophoneMuted();
    }

    @Override
    public CallState getSystemDetails(final Endpoint endpoint, final Client client, final MeshEndpointState state) throws ListenerServiceException.ExternalSystemException {
        CallState details = new CallState();
        details.setSystemModelName("Relay Mesh");
        details.setSoftwareVersion(String.valueOf(MESH_API_VERSION));
        return details;
    }

    @Override
    public void setMicrophoneMuted(final Endpoint endpoint, final boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        checkUriValidity(endpoint);
        try(AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()){

            WebTarget target = getWebTarget(client, endpoint)
                    .path(endpoint.getIpAddress())
                    .path(shouldMute ? "mutemicrophone": "unmutemicrophone");

            warnIfNotHttps(target);

            nullCredentials(endpoint);

            Response response = addVersionHeader(target.request()).post(Entity.json(endpoint));

            if (!Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                reportErrors(endpoint, response);
            }
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    // JSON body for pushMeetings: it wraps the endpoint and its meeting list into a single object
    // for one PUT.
    @XmlRootElement
    public static class CalendarPush {
        private Endpoint endpoint;
        private List<Meeting> meetings;

        public Endpoint getEndpoint() {
            return endpoint;
        }

        public void setEndpoint(Endpoint endpoint) {
            this.endpoint = endpoint;
        }

        public List<Meeting> getMeetings() {
            return meetings;
        }

        public void setMeetings(List<Meeting> meetings) {
            this.meetings = meetings;
        }

        @Override
        public String toString() {
            return "CalendarPush [endpoint=" + endpoint + ", meetings=" + meetings + "]";
        }
    }

    /**
     * Pushes the endpoint's details, with meetings, to Mesh.
     *
     * @param endpoint The endpoint to get the calendar. Not null!
     * @param dialStyle Not used.
     * @param meetings The meetings to push into Mesh's calendar for that endpoint.
     * @param force Not used.
     * @return true once Mesh has accepted the push
     */
    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
        checkUriValidity(endpoint);

        CalendarPush calendarPush = new CalendarPush();
        // The pushed object holds a reference to the same Endpoint, so the credential clearing
        // below also removes them from this body.
        calendarPush.endpoint = endpoint;
        calendarPush.meetings = meetings;

        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()){

        WebTarget target = getWebTarget(client, endpoint)
                .path(endpoint.getIpAddress())
                .path("meetings");

        warnIfNotHttps(target);

        nullCredentials(endpoint);

        // Sent with PUT, unlike the other actions, which use POST.
        Response response = addVersionHeader(target.request()).put(Entity.json(calendarPush));

        if (!Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
            reportErrors(endpoint, response);
        }
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }

        // Reached only when the push succeeded, because reportErrors throws on every non-2xx
        // status.
        return true;
    }

    // Always throws: 401 and 403 become AuthenticationFailed, and any other status becomes a
    // generic response exception; both carry the wire-log dumps of the request and response.
    private void reportErrors(final Endpoint endpoint, final Response response) throws ListenerServiceException.ExternalSystemResponseException {
        if(response.getStatus()==403 || response.getStatus()==401){
            throw new ListenerServiceException.AuthenticationFailed(null,endpoint,WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }else {
            throw new ListenerServiceException.ExternalSystemResponseException("Error communicating with endpoint", null, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
    }

    // Only logs a warning; a plain http target is still used.
    private void warnIfNotHttps(WebTarget target){
        URI uri = target.getUri();
        if(!uri.getScheme().equals("https")){
            LOGGER.warn("Scheme for endpoint URI is not https. This is a potential security risk!");
        }
    }

    // Called before any target is built, so getWebTarget never receives a null base URI; a missing
    // meshBaseUri is reported as a provisioning error naming the endpoint.
    private void checkUriValidity(final Endpoint endpoint) throws ListenerServiceException.ExternalSystemResponseException{
        if(endpoint.getMeshBaseUri() == null){
            throw new ListenerServiceException.IncorrectlyProvisioned("Endpoint "+endpoint.getName()+" requires meshBaseUri to be controlled.", null, endpoint, null, null);
        }
    }

    // Returns the target unchanged for null, so optional parameters can be chained without
    // branches.
    private WebTarget appendIfNotNull(WebTarget target, String key, Object value){
        if(value != null) {
            return target.queryParam(key, value.toString());
        }
        return target;
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.MESH;
    }
}

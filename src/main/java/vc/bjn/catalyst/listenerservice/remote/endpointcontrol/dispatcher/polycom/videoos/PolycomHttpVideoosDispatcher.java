/*
 * Drives a Polycom VideoOS device through its REST API under /rest, carrying out the dispatcher
 * operations the base class defines. Each request goes through sendCommand, which sends any
 * parameter object as the JSON body, returns the raw reply as a JsonNode and turns JAX-RS failures
 * into ExternalSystemException. fetchEndpointState stores the conference list once, and
 * isCallActive and getCallActiveInfo read only its first entry. Mute state and system details are
 * fetched with their own requests and fall back to false or null on failure. Calendar pushes are
 * skipped when the base class finds the meetings unchanged.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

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
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;

@Component
@Profile("default")
public class PolycomHttpVideoosDispatcher extends PolycomHttpDispatcher<VideoosEndpointState> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpVideoosDispatcher.class);

  @Override
  public void dial(Endpoint endpoint, String bridgeAddress)
      throws ListenerServiceException.ExternalSystemException {
    try (final AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      Map<String, Object> params = new HashMap<>();
      params.put("address", bridgeAddress);
      params.put("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
      // rate is sent as the string 0, alongside the address and the dial type that
      // SignalingProtocol picks from the three strings.
      params.put("rate", "0");
      sendCommand(endpoint, client, "/rest/conferences", POST, params);
    }
  }

  @Override
  public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      // Null means no conference is listed, so nothing is deleted.
      final ArrayList<String> conferenceIds = getConferenceIds(endpoint, client);
      if (conferenceIds != null) {
        final ArrayList<ListenerServiceException.ExternalSystemException> exceptions = new ArrayList<>();
        for (String conferenceId : conferenceIds) {
          try {
            // Each conference is deleted in turn, and a failure is recorded while the loop goes
            // on, so one failed delete does not leave the other conferences up.
            sendCommand(endpoint, client, "/rest/conferences/" + conferenceId, DELETE);
          } catch (ListenerServiceException.ExternalSystemException e) {
            exceptions.add(e);
          }
        }

        if (!exceptions.isEmpty()) {
          // Once every delete has been tried, only the first failure is thrown and later ones are
          // dropped.
          throw exceptions.get(0);
        }
      }
    }
  }

  @Override
  public VideoosEndpointState fetchEndpointState(Endpoint endpoint, Client client)
      throws ListenerServiceException.ExternalSystemException {
    VideoosEndpointState state = new VideoosEndpointState();
    JsonNode response = sendCommand(endpoint, client, "/rest/conferences", GET);
    // Anything other than a JSON array leaves conferences null, which the readers below treat as
    // no call.
    if (response != null && response.isArray()) {
      state.conferences = response;
    }
    return state;
  }

  @Override
  public boolean isCallActive(Endpoint endpoint, Client client, VideoosEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    if (state.conferences == null) {
      return false;
    }
    // Only the first conference counts; path gives a missing node when there is no conference or
    // no connections, and its size is 0, so an empty list gives false.
    return state.conferences.path(0).path("connections").size() > 0;
  }

  @Override
  public String getCallActiveInfo(Endpoint endpoint, Client client, VideoosEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    if (state.conferences == null) {
      return null;
    }
    // Address of the first connection of the first conference, or null when any step of that path
    // is missing.
    return state.conferences.path(0).path("connections").path(0).path("address").asText(null);
  }

  @Override
  public boolean isMicrophoneMuted(Endpoint endpoint, Client client, VideoosEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    try {
      JsonNode response = sendCommand(endpoint, client, "/rest/audio/muted", GET);
      // asBoolean reads JSON true, and also the text true, as true; anything else gives false.
      return response == null ? false : response.asBoolean();
    } catch (ListenerServiceException.ExternalSystemException e) {
      // Any failure to read the mute state is reported as unmuted rather than thrown.
      return false;
    }
  }

  @Override
  public CallState getSystemDetails(Endpoint endpoint, Client client, VideoosEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    try {
      JsonNode response = sendCommand(endpoint, client, "/rest/system", GET);
      if (response == null) {
        return null;
      }
      CallState systemDetails = new CallState();

      if (response.has("model")) {
        systemDetails.setSystemModelName(response.get("model").asText());
      }

      if (response.has("softwareVersion")) {
        // A JSON null softwareVersion reads as none.
        String softwareVersion = response.get("softwareVersion").asText("none");
        String build = response.path("build").asText(null);
        // The build is appended only when the version does not already contain it: version 6.2.0
        // with build 1234 gives 6.2.0-1234, while version 6.2.0-1234 with the same build is kept
        // as it is.
        if (build != null && !softwareVersion.contains(build)) {
          systemDetails.setSoftwareVersion(softwareVersion + "-" + build);
        } else {
          systemDetails.setSoftwareVersion(softwareVersion);
        }
      }

      return systemDetails;
    } catch (ListenerServiceException.ExternalSystemException e) {
      // A failed request yields null instead of an exception.
      return null;
    }
  }

  @Override
  public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
      throws ListenerServiceException.ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      // The body is the bare JSON boolean true or false.
      sendCommand(endpoint, client, "/rest/audio/muted", POST, shouldMute);
    } catch (ListenerServiceException.ExternalSystemException e) {
      // Exceptions without a ClientErrorException cause are rethrown as they are.
      if (e.getCause() != null
          && ClientErrorException.class.isAssignableFrom(e.getCause().getClass())) {
        final ClientErrorException clientError = (ClientErrorException) e.getCause();
        final int httpStatus = clientError.getResponse().getStatus();
        final VideoosStatus videoosStatus = VideoosStatus.fromHttpStatusCode(httpStatus);
        // Only FAILED_BAD_REQUEST gets the readable message, which keeps the original status;
        // other client errors are rethrown unchanged.
        if (VideoosStatus.FAILED_BAD_REQUEST.equals(videoosStatus)) {
          throw transformHttpException(new ClientErrorException(
              "Cannot mute/unmute.", httpStatus), endpoint);
        } else {
          throw e;
        }
      }
      throw e;
    }
  }

  @Override
  public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
    // shouldUpdateMeetings comes from the base class, and when it returns false nothing is sent
    // and false tells the caller no push happened.
    if (!shouldUpdateMeetings(endpoint, dialStyle, meetings)) {
      LOGGER.info("Meetings are the same as on the endpoint, no push required");
      return false;
    }

    boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      VideoosCalendarConfig calendarConfig = new VideoosCalendarConfig();
      // The IP address lookup inside this call can throw UnknownHostException, which is handled
      // below.
      populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush, false);
      // The whole config object is the JSON body of a single POST to /rest/config.
      JsonNode response = sendCommand(endpoint, client, "/rest/config", POST, calendarConfig);

      if (response != null && response.has("vars") && response.get("vars").isArray()) {
        boolean hasError = false;
        for (JsonNode var : response.get("vars")) {
          // Each entry of vars reports one setting, and any result other than NOERROR, compared
          // ignoring case, is logged with its name and values.
          if (!var.get("result").asText("").equalsIgnoreCase("NOERROR")) {
            LOGGER.error("Calendar config error, name: {}, requestedValue: {}, result: {}", var.get("name").asText(""), var.get("requestedValue").asText(""), var.get("result").asText(""));
            hasError = true;
          }
        }
        // Errors are only logged, and the method still returns true once the config was sent.
        if (hasError) {
          LOGGER.error("Calendar configuration problems, pushes may not work");
        }
      }
    } catch (UnknownHostException e) {
      LOGGER.error("Unable to determine this machine's IP address; {} pushes won't work.", getControlProtocol());
      // False reports that nothing was pushed because the local address was unknown.
      return false;
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }
    return true;
  }

  @Override
  public ControlProtocol getControlProtocol() {
    return ControlProtocol.POLYCOM_HTTP_VIDEOOS;
  }

  private ArrayList<String> getConferenceIds(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
    JsonNode response = sendCommand(endpoint, client, "/rest/conferences", GET);
    if (response != null && response.isArray()) {
      ArrayList<String> conferenceIds = new ArrayList<>();
      for (JsonNode conference : response) {
        // Conferences without an id are skipped, and ids are read as text, so a numeric id becomes
        // its decimal string.
        if (conference.has("id")) {
          conferenceIds.add(conference.get("id").asText());
        }
      }

      // An empty list becomes null, so hangUp has a single no-conference case.
      return conferenceIds.isEmpty() ? null : conferenceIds;
    }

    return null;
  }

  /**
   * params is serialized as the JSON body exactly as given, with no data wrapper, and apiUrl is
   * appended to the endpoint target, for example /rest/conferences.
   */
  private <T> JsonNode sendCommand(Endpoint endpoint, Client client, String apiUrl, HttpMethod verb, T params)
      throws ListenerServiceException.ExternalSystemException {
    try {
      return endpointTargetFactory.forEndpoint(client, endpoint)
          .path(apiUrl)
          .request()
          .method(verb.name(), Entity.json(params), JsonNode.class);
    } catch (WebApplicationException | ProcessingException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  /**
   * For requests without a body, such as GET and DELETE; it passes null params.
   */
  private <T> JsonNode sendCommand(Endpoint endpoint, Client client, String subPath, HttpMethod verb)
      throws ListenerServiceException.ExternalSystemException {
    return sendCommand(endpoint, client, subPath, verb, null);
  }

}

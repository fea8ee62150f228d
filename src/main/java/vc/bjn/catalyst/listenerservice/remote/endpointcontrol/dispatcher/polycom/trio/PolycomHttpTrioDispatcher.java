/*
 * Drives a Polycom Trio over its JSON HTTP API under /api/v1, carrying out the dispatcher
 * operations the base class defines: dial, hang up, mute, status reads, device info and calendar
 * settings. Every request goes through sendCommand, which wraps POST parameters in a data object,
 * sends the request through the endpoint target factory with a retry filter and an error
 * interceptor attached, and returns the reply's Status and data as a TrioResponse. Client errors
 * arrive as IncorrectlyProvisioned exceptions whose cause is a ClientErrorException, and several
 * methods map its HTTP status to a TrioStatus to treat a missing call as no call or to swap in a
 * readable message. fetchEndpointState loads the call status once, and isCallActive and
 * getCallActiveInfo read only that stored reply.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
public class PolycomHttpTrioDispatcher extends PolycomHttpDispatcher<TrioEndpointState> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpTrioDispatcher.class);
  private static final String API_ROOT = "/api/v1";
  /**
   * One filter instance is shared by every request this dispatcher sends, while the error
   * interceptor is built anew for each request.
   */
  private static final ClientResponseFilter RETRY_FILTER = new TrioRetryFilter();

  /**
   * Handed to each TrioErrorInterceptor built in sendCommand.
   */
  @Autowired private ObjectMapper objectMapper;

  @Override
  public void dial(Endpoint endpoint, String bridgeAddress)
      throws ListenerServiceException.ExternalSystemException {
    // The client is closed when dial returns or throws, and failures reach the caller as
    // ExternalSystemException from sendCommand.
    try (final AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      Map<String, Object> params = new HashMap<>();
      params.put("Dest", bridgeAddress);
      // Type is whichever of the three strings SignalingProtocol picks for this endpoint.
      params.put("Type", SignalingProtocol.getForEndpoint(endpoint, "SIP", "H323", "SIP"));
      sendCommand(endpoint, client, "callctrl/dial", POST, params);
    }
  }

  @Override
  public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      // A null handle means no call is up, so hangUp then sends nothing and returns quietly.
      final String callHandle = getCallHandle(endpoint, client);
      if (callHandle != null) {
        // endCall needs the handle read just before as its Ref, so a hang-up costs two requests.
        final Map<String, String> params = Collections.singletonMap("Ref", callHandle);
        try {
          sendCommand(endpoint, client, "callctrl/endCall", POST, params);
        } catch (ListenerServiceException.IncorrectlyProvisioned e) {
          // Only an IncorrectlyProvisioned error caused by a ClientErrorException carries a status
          // worth mapping; any other cause goes straight back to the caller.
          if (e.getCause() == null
              || !ClientErrorException.class.isAssignableFrom(e.getCause().getClass())) {
            throw e;
          }
          final ClientErrorException clientError = (ClientErrorException) e.getCause();
          final int httpStatus = clientError.getResponse().getStatus();
          final TrioStatus trioStatus = TrioStatus.fromFakeHttpStatusCode(httpStatus);
          // Only the on-hold case gets a readable message. Every other client error from endCall
          // is rethrown as it is.
          if (TrioStatus.OPERATION_NOT_ALLOWED.equals(trioStatus)) {
            // The new exception keeps the original HTTP status so transformHttpException
            // classifies it the same way, only with a clearer message.
            throw transformHttpException(new ClientErrorException(
                "Cannot hang up Trio while the call is on hold. Resume the call and try again.",
                httpStatus), endpoint);
          }
          throw e;
        }
      }
    }
  }

  @Override
  public TrioEndpointState fetchEndpointState(Endpoint endpoint, Client client)
      throws ListenerServiceException.ExternalSystemException {
    final TrioEndpointState state = new TrioEndpointState();
    try {
      // With no parameters this is a GET with a null JSON body.
      state.response = sendCommand(endpoint, client, "webCallControl/callStatus", GET, null);
    } catch (ListenerServiceException.IncorrectlyProvisioned e) {
      if (e.getCause() != null
          && ClientErrorException.class.isAssignableFrom(e.getCause().getClass())) {
        final ClientErrorException clientError = (ClientErrorException) e.getCause();
        final TrioStatus trioStatus =
            TrioStatus.fromFakeHttpStatusCode(clientError.getResponse().getStatus());
        // CALL_DOES_NOT_EXIST is a normal idle state here: the state comes back with a null
        // response, which isCallActive reads as false and getCallActiveInfo as null.
        if (TrioStatus.CALL_DOES_NOT_EXIST.equals(trioStatus)) {
          return state;
        }
      }
      throw e;
    }
    return state;
  }

  @Override
  public boolean isCallActive(Endpoint endpoint, Client client, TrioEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    if (state.response == null || state.response.getData() == null) {
      return false;
    }
    // path yields a missing node when CallHandle is absent, and asText(null) turns a missing or
    // JSON null handle into null, so only a present handle counts as an active call.
    return state.response.getData().path("CallHandle").asText(null) != null;
  }

  @Override
  public String getCallActiveInfo(Endpoint endpoint, Client client, TrioEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    if (state.response == null || state.response.getData() == null) {
      return null;
    }
    // Null when there is no data or no RemotePartyNumber.
    return state.response.getData().path("RemotePartyNumber").asText(null);
  }

  @Override
  public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TrioEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    // Always false: the mute state is not read from the device.
    return false;
  }

  @Override
  public CallState getSystemDetails(Endpoint endpoint, Client client, TrioEndpointState state)
      throws ListenerServiceException.ExternalSystemException {
    CallState callState = new CallState();

    // The state passed in is not used; device info is fetched with a fresh request on every call.
    TrioResponse response = sendCommand(endpoint, client, "mgmt/device/info", GET, null);
    if (response == null || response.getData() == null) {
      return null;
    }

    if (response.getData().has("ModelNumber")) {
      // textValue gives null when ModelNumber is not a JSON string, so the model can stay unset
      // even when the key is present.
      callState.setSystemModelName(response.getData().get("ModelNumber").textValue());
    }

    if (response.getData().has("FirmwareRelease")) {
      callState.setSoftwareVersion(response.getData().get("FirmwareRelease").textValue());
    }

    return callState;
  }

  @Override
  public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
      throws ListenerServiceException.ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      // The device takes the mute state as the string 1 or 0, not as a boolean.
      Map<String, ?> params = Collections.singletonMap("state", shouldMute ? "1" : "0");
      sendCommand(endpoint, client, "callctrl/mute", POST, params);
    } catch (ListenerServiceException.IncorrectlyProvisioned e) {
      // When the cause is not a ClientErrorException, the exception is rethrown as it is.
      if (e.getCause() != null
          && ClientErrorException.class.isAssignableFrom(e.getCause().getClass())) {
        final ClientErrorException clientError = (ClientErrorException) e.getCause();
        final int httpStatus = clientError.getResponse().getStatus();
        final TrioStatus trioStatus = TrioStatus.fromFakeHttpStatusCode(httpStatus);
        // CALL_DOES_NOT_EXIST and OPERATION_NOT_ALLOWED get readable messages that keep the
        // original status; other client errors reach the else branch and are rethrown unchanged.
        if (TrioStatus.CALL_DOES_NOT_EXIST.equals(trioStatus)) {
          throw transformHttpException(new ClientErrorException("Cannot mute/unmute Trio mic while not in a call.", httpStatus), endpoint);
        } else if (TrioStatus.OPERATION_NOT_ALLOWED.equals(trioStatus)) {
          throw transformHttpException(new ClientErrorException(
              "Cannot mute/unmute Trio mic while the call is on hold. Resume the call and try again.",
              httpStatus), endpoint);
        } else {
          throw e;
        }
      }
      throw e;
    }
  }

  @Override
  public boolean pushMeetings(
      Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
      throws ListenerServiceException.ExternalSystemException {
    // Calendar settings are pushed only when the endpoint's push mode is ENABLED; with any other
    // mode the default settings below are still written.
    final boolean shouldEnableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();

    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      TrioCalendarConfig calendarConfig = new TrioCalendarConfig();
      // Filled before any request, so a failed IP address lookup ends the push before the device
      // is contacted.
      populateCalendarConfig(endpoint, calendarConfig, shouldEnableCalendarPush);

      // A default TrioCalendarConfig is written first and the populated one second, so the
      // populated settings are not overwritten; this gives one request when push is disabled and
      // two when it is enabled.
      setConfig(
          endpoint, client, new TrioCalendarConfig().toManagementConfigurationParameters());
      if (shouldEnableCalendarPush) {
        setConfig(endpoint, client, calendarConfig.toManagementConfigurationParameters());
      }
    } catch (UnknownHostException e) {
      // Reached when the IP address lookup in populateCalendarConfig fails. The push is abandoned
      // and false tells the caller that nothing was sent.
      LOGGER.error(
          "Unable to determine this machine's IP address; " + "Polycom Trio calendar pushes won't work.");
      return false;
    } catch (WebApplicationException | ProcessingException e) {
      // Converts JAX-RS exceptions raised in the block outside sendCommand into the dispatcher's
      // exception type.
      throw transformHttpException(e, endpoint);
    }
    // True whenever the settings were sent, because unlike the VideoOS dispatcher this one has no
    // "meetings unchanged" check.
    return true;
  }

  @Override
  public ControlProtocol getControlProtocol() {
    return ControlProtocol.POLYCOM_HTTP_REALPRESENCE_TRIO;
  }

  /**
   * Reads the current call's handle for hangUp, treating CALL_DOES_NOT_EXIST as null rather than
   * as an error.
   */
  private String getCallHandle(Endpoint endpoint, Client client)
      throws ListenerServiceException.ExternalSystemException {
    try {
      TrioResponse response = sendCommand(endpoint, client, "webCallControl/callStatus", GET, null);
      // A reply without data or without a CallHandle means no call.
      return response.getData() == null ? null : response.getData().path("CallHandle").textValue();
    } catch (ListenerServiceException.IncorrectlyProvisioned e) {
      if (e.getCause() != null
          && ClientErrorException.class.isAssignableFrom(e.getCause().getClass())) {
        final ClientErrorException clientError = (ClientErrorException) e.getCause();
        final TrioStatus trioStatus =
            TrioStatus.fromFakeHttpStatusCode(clientError.getResponse().getStatus());
        // A missing call is not an error for hangUp; null makes it skip endCall.
        if (TrioStatus.CALL_DOES_NOT_EXIST.equals(trioStatus)) {
          return null;
        }
      }
      throw e;
    }
  }

  /**
   * Writes management settings through mgmt/config/set, and sendCommand wraps the parameters in a
   * data object.
   */
  private TrioResponse setConfig(
      Endpoint endpoint, Client client, Map<String, String> parameters)
      throws ListenerServiceException.ExternalSystemException {
    return sendCommand(endpoint, client, "mgmt/config/set", POST, parameters);
  }

  private TrioResponse sendCommand(
      Endpoint endpoint, Client client, String subPath, HttpMethod verb, Map<String, ?> params)
      throws ListenerServiceException.ExternalSystemException {
    Map<String, ?> requestBody = null;
    // POST bodies take the form {"data": {...params}}, while GET requests and POSTs with null
    // params send a null entity.
    if (verb == POST && params != null) {
      requestBody = Collections.singletonMap("data", params);
    }

    try {
      // The retry filter and error interceptor are registered on each target, and the path is
      // /api/v1 plus the sub path, for example /api/v1/callctrl/dial.
      final JsonNode response =
          endpointTargetFactory
              .forEndpoint(client, endpoint)
              .register(RETRY_FILTER)
              .register(new TrioErrorInterceptor(objectMapper))
              .path(API_ROOT)
              .path(subPath)
              .request()
              .method(verb.name(), Entity.json(requestBody), JsonNode.class);

      // The numeric Status in the reply is mapped to a TrioStatus.
      final TrioStatus responseStatus = TrioStatus.fromTrioErrorCode(response.get("Status").asInt());
      // data may be null when the reply has no data field, and callers check for that.
      final JsonNode responseData = response.get("data");

      return new TrioResponse(responseStatus, responseData);
    } catch (WebApplicationException | ProcessingException e) {
      throw transformHttpException(e, endpoint);
    }
  }
}

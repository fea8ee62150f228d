/*
 * Controls a Lifesize Icon video endpoint over HTTP by posting named JSON commands and reading
 * back JSON replies. Commands go through sendCommand, which wraps a command name and its params
 * into a call/params body and posts it to a path named after the command. fetchEndpointState takes
 * a snapshot of the endpoint's call IDs, and isCallActive and getCallActiveInfo read that
 * snapshot; dial uses it to avoid dialing over an existing call. pushMeetings turns on the
 * scheduling manager, compares entry IDs already on the endpoint with freshly built bookings,
 * deletes the stale ones and saves the new set. HTTP and processing failures are converted into
 * ExternalSystemException through transformHttpException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.icon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.icon.LifesizeIconBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

/**
 * Registered as a Spring bean only under the "default" profile; the type argument makes
 * IconEndpointState the snapshot handed from fetchEndpointState to the query methods.
 */
@Component
@Profile("default")
public class LifesizeHttpIconDispatcher extends AbstractHttpDispatcher<IconEndpointState> {
  private static final Logger LOGGER = LoggerFactory.getLogger(LifesizeHttpIconDispatcher.class);

  /**
   * Keys of every request body: "call" carries the command name and "params" its arguments.
   */
  private static final String REQUEST_ENTITY_CALL = "call";
  private static final String REQUEST_ENTITY_PARAMS = "params";
  /**
   * Reply field read as a plain integer: from Manager_getEntries it is kept as an iteration
   * handle, and from Manager_getNext a non-zero value ends the iteration.
   */
  private static final String RESPONSE_CODE = "_rv";

  /**
   * Each name is sent twice per request, as the URL path segment and as the "call" value in the
   * body.
   */
  private static final String COMMAND_DIAL = "Conf_dialCall";
  private static final String COMMAND_HANGUP = "Conf_terminateConferenceCalls";
  private static final String COMMAND_CALL_IDS = "Conf_getConferenceCallsByNatural";
  private static final String COMMAND_CALL_DETAILS = "Conf_getCallDetails";
  private static final String COMMAND_SYSTEM_INFO = "SysInfo_getInfo";
  private static final String COMMAND_MUTE_MIC = "Audio_mute";
  private static final String COMMAND_UNMUTE_MIC = "Audio_unmute";
  private static final String COMMAND_ISMICMUTED = "Audio_getMuteState";
  private static final String COMMAND_MANAGER_GET_NEXT = "Manager_getNext";
  private static final String COMMAND_MANAGER_GET_ENTRIES = "Manager_getEntries";
  private static final String COMMAND_MANAGER_SET_ENABLED = "Manager_setManagerEnabled";
  private static final String COMMAND_MANAGER_GET_ENABLED = "Manager_getManagerEnabled";
  private static final String COMMAND_MANAGER_DELETE_ENTRIES = "Manager_deleteEntries";
  private static final String COMMAND_MANAGER_SAVE_ENTRIES = "Manager_saveEntries";



  /**
   * Builds the agenda array for pushMeetings; each item must carry an "id" field, which is used
   * for diffing.
   */
  @Autowired
  private LifesizeIconBookingsFactory bookingsFactory;

  /**
   * Parses the JSON text inside getNext "buffer" fields and serializes ID sets and agenda items
   * into JSON strings for the manager commands.
   */
  @Autowired
  private ObjectMapper objectMapper;


  @Override
  public void dial(Endpoint endpoint, String bridgeAddress) throws ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      IconEndpointState state = fetchEndpointState(endpoint, client);
      // Dialing while a call is already up does nothing, so repeated dial requests do not start a
      // second call.
      if (!isCallActive(endpoint, client, state)) {
        Map<String, Object> params = new HashMap<>();
        params.put("bitrate", "0");
        params.put("confUid", "");
        params.put("from", "");
        params.put("name", "");
        params.put("number", bridgeAddress);
        // The protocol string comes from SignalingProtocol.getForEndpoint, choosing among the
        // three given values according to the endpoint.
        params.put("protocol", SignalingProtocol.getForEndpoint(endpoint, "", "h323", "sip"));
        params.put("transId", "");
        params.put("type", "video");
        sendCommand(client, endpoint, COMMAND_DIAL, params);
      }
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  @Override
  public void hangUp(Endpoint endpoint) throws ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      // Sends only an empty confUid, the same parameter shape used when listing calls, so no
      // specific call ID is named.
      sendCommand(client, endpoint, COMMAND_HANGUP, ImmutableMap.of("confUid", ""));
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }
  }



  @Override
  public IconEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ExternalSystemException {
    // Stores the raw call-list reply without parsing it; later methods read the fields they need.
    IconEndpointState state = new IconEndpointState();
    try {
      Map<String, Object> params = new HashMap<>();
      params.put("confUid", "");
      state.callIds = sendCommand(client, endpoint, COMMAND_CALL_IDS, params);
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }

    return state;
  }

  @Override
  public boolean isCallActive(Endpoint endpoint, Client client, IconEndpointState state) throws ExternalSystemException {
    // A missing snapshot or reply counts as no call, so dial goes ahead in that case.
    if (state == null || state.callIds == null) {
      return false;
    }

    // path() yields a missing node for absent fields and asInt(0) turns that into 0; for example
    // {"calls":{"count":2}} gives true, while a reply with no "calls" gives false.
    return state.callIds.path("calls").path("count").asInt(0) > 0;
  }

  @Override
  public String getCallActiveInfo(Endpoint endpoint, Client client, IconEndpointState state) throws ExternalSystemException {
    if (state == null || state.callIds == null) {
      return null;
    }
    
    String callActiveInfo = null;

    // Only the first call ID is used; if it is absent, non-numeric or 0, no details request is
    // made and the method returns null.
    int callId = state.callIds.path("calls").path("callIds").path(0).asInt(0);
    if (callId > 0) {
      try {
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        JsonNode callDetails = sendCommand(client, endpoint, COMMAND_CALL_DETAILS, params);
        // asText(null) returns null when the details carry no number, so the caller gets null
        // rather than an empty string.
        callActiveInfo = callDetails.path("details").path("number").asText(null);
      } catch (ProcessingException | WebApplicationException e) {
        throw transformHttpException(e, endpoint);
      }
    }
    return callActiveInfo;
  }

  @Override
  public boolean isMicrophoneMuted(Endpoint endpoint, Client client, IconEndpointState state) throws ExternalSystemException {
    try {
      JsonNode response = sendCommand(client, endpoint, COMMAND_ISMICMUTED, null);
      // Any state other than exactly "unmuted" is reported as muted.
      return !"unmuted".equals(response.get("state").textValue());
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  @Override
  public CallState getSystemDetails(Endpoint endpoint, Client client, IconEndpointState state) throws ExternalSystemException {
    try {
      CallState callState = new CallState();
      // The model name joins the OEM name and the marketing name with a space, so parts "A" and
      // "B" give "A B"; a reply without "value" drops its part, and if both are missing the model
      // name stays unset.
      ArrayList<String> systemModelNameParts = new ArrayList<>();

      Map<String, Object> params = new HashMap<>();
      params.put("name", "info.system.buildoem");
      // Four separate SysInfo requests are made, one per property name, each with a fresh params
      // map.
      JsonNode response = sendCommand(client, endpoint, COMMAND_SYSTEM_INFO, params);
      if (response.has("value")) {
        systemModelNameParts.add(response.get("value").asText(""));
      }

      params = new HashMap<>();
      params.put("name", "info.system.marketingname");
      response = sendCommand(client, endpoint, COMMAND_SYSTEM_INFO, params);
      if (response.has("value")) {
        systemModelNameParts.add(response.get("value").asText(""));
      }

      if (!systemModelNameParts.isEmpty()) {
        callState.setSystemModelName(StringUtils.join(systemModelNameParts, " "));
      }

      params = new HashMap<>();
      params.put("name", "info.system.buildversion");
      response = sendCommand(client, endpoint, COMMAND_SYSTEM_INFO, params);
      if (response.has("value")) {
        callState.setSoftwareVersion(response.get("value").asText(""));
      }

      params = new HashMap<>();
      params.put("name", "info.system.builddate");
      response = sendCommand(client, endpoint, COMMAND_SYSTEM_INFO, params);
      if (response.has("value")) {
        callState.setSoftwareReleaseDate(response.get("value").asText(""));
      }
      return callState;
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  @Override
  public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      String command = shouldMute ? COMMAND_MUTE_MIC : COMMAND_UNMUTE_MIC;
      // Muting targets "all" inputs; unmuting sends null, which sendCommand replaces with an empty
      // params object.
      Map<String, String> params = shouldMute ? ImmutableMap.of("inChoice", "all") : null;
      sendCommand(client, endpoint, command, params);
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  @Override
  public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ExternalSystemException {
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      // This ensures the scheduling manager is enabled on the endpoint, allowing agenda items to show.
      boolean isManagerEnabled = 1 == sendCommand(client, endpoint, COMMAND_MANAGER_GET_ENABLED, null).get("enabled").intValue();
      // Only an "enabled" value of exactly 1 counts as enabled; any other integer makes the code
      // send an enable command first.
      if (!isManagerEnabled) {
        LOGGER.info("calendarPush: Lifesize Icon has its scheduling manager disabled, enabling it for calendar push. {}", endpoint);
        sendCommand(client, endpoint, COMMAND_MANAGER_SET_ENABLED, ImmutableMap.of("enabled", true));
      }

      //
      // This does a bit of diffing between the IDs reported as existing on the endpoint, and what we want to push.
      // All existing IDs not set to be pushed are deleted separately.
      //

      Set<String> newEntryIds = new HashSet<>();
      // IDs are collected into a set, so duplicate booking IDs collapse into one.
      ArrayNode agendaItems = bookingsFactory.createBookings(endpoint, dialStyle, meetings, null);
      for (JsonNode agendaItem : agendaItems) {
        newEntryIds.add(agendaItem.get("id").asText());
      }

      Set<String> oldEntryIds = new HashSet<>();
      // The _rv of Manager_getEntries serves as the handle passed to each Manager_getNext call.
      int getEntriesHandle = sendCommand(client, endpoint, COMMAND_MANAGER_GET_ENTRIES, null).get(RESPONSE_CODE).intValue();
      while (true) {
        // Each page comes back with its entries as a JSON string in "buffer", which has to be
        // parsed a second time.
        JsonNode getNextResponse = sendCommand(client, endpoint, COMMAND_MANAGER_GET_NEXT, ImmutableMap.of("handle", getEntriesHandle));
        int responseCode = getNextResponse.get(RESPONSE_CODE).intValue();
        if (responseCode != 0) {
          // If getNext returns a non-zero response code, it is finished iterating over the entries
          break;
        }

        String bufferJson = getNextResponse.get("buffer").textValue();
        try {
          JsonNode buffer = objectMapper.readTree(bufferJson);
          for (JsonNode existingEntry : (ArrayNode) buffer) {
            // Existing entries without an "id" are skipped, so they are never selected for
            // deletion.
            String existingId = existingEntry.path("id").asText(null);
            if (existingId != null) {
              oldEntryIds.add(existingId);
            }
          }
        } catch (IOException parseFailure) {
          // A page that fails to parse only loses its IDs, so stale entries on that page survive
          // this push.
          LOGGER.warn("failed to parse existing manager entry IDs", parseFailure);
        }
      }

      // Example: old {a,b,c} and new {b,d} give {a,c} to delete; entries that are in both sets are
      // left for the save command.
      Set<String> entryIdsToDelete = Sets.difference(oldEntryIds, newEntryIds);
      LOGGER.info("calendarPush: deleting {} meetings that exist on the endpoint but not Storm", entryIdsToDelete.size());
      if (!entryIdsToDelete.isEmpty()) {
        try {
          // The params here are a one-element list holding the IDs as a JSON string rather than a
          // map; sendCommand accepts any Object.
          sendCommand(client, endpoint, COMMAND_MANAGER_DELETE_ENTRIES, ImmutableList.of(objectMapper.writeValueAsString(entryIdsToDelete)));
        } catch (JsonProcessingException serializeFailure) {
          // A deletion serialization failure is only logged, and the push continues to the save
          // step.
          LOGGER.error("failed to serialize set of manager entry IDs to delete", serializeFailure);
        }
      }

      LOGGER.info("calendarPush: pushing {} meetings that exist on Storm to the endpoint", newEntryIds.size());
      // With no bookings, nothing is saved; existing entries will already have been deleted above.
      if (!newEntryIds.isEmpty()) {
        try {
          sendCommand(client, endpoint, COMMAND_MANAGER_SAVE_ENTRIES, ImmutableList.of(objectMapper.writeValueAsString(agendaItems)));
        } catch (JsonProcessingException serializeFailure) {
          LOGGER.error("agenda serialization failed (meetings = {})", meetings, serializeFailure);
          // Unlike the deletion step, a save serialization failure aborts the push with an
          // unchecked exception.
          throw new RuntimeException("failed to serialize agenda items to push to endpoint", serializeFailure);
        }

        return true;
      }

      return true;
    }
  }

  /**
   * Sends one command to the endpoint's target, posting {"call": command, "params": params or {}}
   * to the path command and mapping the reply to a JsonNode. A non-success status or transport
   * error from JAX-RS is turned into ExternalSystemException here, so callers' own catch blocks
   * mostly see the converted exception.
   */
  private JsonNode sendCommand(Client client, Endpoint endpoint, String command, Object params) throws ExternalSystemException {
    try {
      Map<String, Object> body = new HashMap<>();
      body.put(REQUEST_ENTITY_CALL, command);
      body.put(REQUEST_ENTITY_PARAMS, params != null ? params : Collections.emptyMap());

      return endpointTargetFactory.forEndpoint(client, endpoint)
          .path(command)
          .request()
          .post(Entity.json(body), JsonNode.class);
    } catch (ProcessingException | WebApplicationException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  @Override
  public ControlProtocol getControlProtocol() {
    // Identifies which control protocol this dispatcher serves.
    return ControlProtocol.LIFESIZE_HTTP_ICON;
  }
}

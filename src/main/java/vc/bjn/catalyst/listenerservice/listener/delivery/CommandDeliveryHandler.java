/*
 * Looks up the endpoint named by each delivered command, picks a dispatcher by the endpoint's
 * control protocol, and runs the matching dispatcher call. handle wraps execute, so any failure in
 * parsing, lookup or dispatch becomes an error reply rather than an exception. The result is
 * passed through Jackson, so its JSON form is what the caller receives.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.EndpointCapability;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.RelayBookingsClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DispatcherRegistry;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.mesh.MeshDispatcher;

/**
 * Carries out the commands the cloud sends: the message type names the command and the JSON body
 * names the endpoint ({@code endpointId}) and, as the command needs, {@code dialString},
 * {@code meetingId}, {@code muted} and {@code force}. The reply is {@code {"result": ...}}, or
 * {@code {"error": <exception type>, "message": ...}} when the command fails.
 */
@Component
@Profile("default")
public class CommandDeliveryHandler extends DeliveryHandler {

    /** The command types, each consumed from a topic of the same name. */
    public static final List<String> COMMAND_TYPES = Arrays.asList("dial", "join", "hangup", "callstate", "mute", "pushmeetings", "capabilities");

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandDeliveryHandler.class);

    @Autowired
    private RelayBookingsClient bookingsClient;

    @Autowired
    private DispatcherRegistry dispatchers;

    @Autowired
    private BridgeSelectionService bridgeSelectionService;

    @Autowired
    private EndpointTargetFactory endpointTargetFactory;

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    protected byte[] handle(String messageType, byte[] body) throws IOException {
        ObjectNode reply = objectMapper.createObjectNode();
        try {
            // A malformed body fails in readTree and lands in the catch like any command failure.
            reply.set("result", objectMapper.valueToTree(execute(messageType, objectMapper.readTree(body))));
        } catch (Exception e) {
            LOGGER.warn("Command {} failed", messageType, e);
            reply.put("error", e.getClass().getSimpleName());
            // A null exception message is stored as JSON null.
            reply.put("message", e.getMessage());
        }
        return objectMapper.writeValueAsBytes(reply);
    }

    private Object execute(String messageType, JsonNode command) throws Exception {
        // This runs before the switch, so even an unknown command type needs a resolvable
        // endpoint; a missing endpointId is read as the empty string.
        Endpoint endpoint = bookingsClient.fetchEndpoint(command.path("endpointId").asText());
        Dispatcher dispatcher = dispatchers.get(endpoint.getControlProtocol());
        switch (messageType) {
            case "dial":
                dispatcher.dial(endpoint, command.path("dialString").asText());
                return true;
            case "join":
                Meeting meeting = bookingsClient.fetchMeeting(command.path("meetingId").asText());
                // The bridge address depends on both the endpoint and the meeting, so the meeting
                // is fetched first.
                dispatcher.dialAndJoin(endpoint, bridgeSelectionService.lookupBridgeAddress(endpoint, meeting), meeting,
                        bookingsClient.fetchDialStyle(endpoint.getDialStyle()));
                return true;
            case "hangup":
                dispatcher.hangUp(endpoint);
                return true;
            case "callstate":
                return dispatcher.getCallState(endpoint);
            case "mute":
                // asBoolean on a missing field gives false, so a command without "muted" unmutes
                // the microphone.
                dispatcher.setMicrophoneMuted(endpoint, command.path("muted").asBoolean());
                return true;
            case "pushmeetings":
                // A missing "force" is likewise read as false.
                return dispatcher.pushMeetings(endpoint, bookingsClient.fetchDialStyle(endpoint.getDialStyle()),
                        bookingsClient.fetchMeetings(endpoint.getId()), command.path("force").asBoolean());
            case "capabilities":
                if (endpoint.getControlProtocol() != ControlProtocol.MESH) {
                    // For any protocol other than MESH, the protocol's default capabilities are
                    // returned without contacting the endpoint.
                    return endpoint.getControlProtocol().getDefaultCapabilities();
                }
                // The cast below requires the registry to return a MeshDispatcher for MESH
                // endpoints; the client is closed once the fetch ends, even on failure.
                try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
                    Map<EndpointCapability, Boolean> capabilities = ((MeshDispatcher) dispatcher).fetchCapabilities(endpoint, client);
                    // Only capabilities mapped to TRUE are kept: {A=true, B=false, C=null} gives
                    // {A}.
                    return capabilities.entrySet().stream()
                            .filter(e -> Boolean.TRUE.equals(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
                }
            default:
                // This is caught in handle, giving {"error": "IllegalArgumentException",
                // "message": "Unknown command ..."}.
                throw new IllegalArgumentException("Unknown command " + messageType);
        }
    }
}

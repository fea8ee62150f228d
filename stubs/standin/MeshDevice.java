/*
 * Stand-in, not the real thing: a customer "Mesh" REST service at http://127.0.0.1:<port>/mesh
 * that controls one room. It answers the status, capabilities, join, hangup, (un)mutemicrophone
 * and meetings resources from its state. Options: NAME=false turns an EndpointCapability off.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import vc.bjn.catalyst.common.enums.EndpointCapability;

public final class MeshDevice extends HttpDevice {

    /** Capabilities reported for the room; all on unless an option turns one off. */
    public final Map<String, Boolean> capabilities = new LinkedHashMap<>();
    /** The meeting id of the joined meeting, and the meeting ids of the last calendar push. */
    public volatile String meetingId;
    public volatile List<String> pushedMeetingIds;

    private MeshDevice(int port, String... options) throws Exception {
        super(port);
        for (EndpointCapability capability : EndpointCapability.values()) {
            capabilities.put(capability.name(), true);
        }
        for (String option : options) {
            String[] nameValue = option.split("=", 2);
            capabilities.put(nameValue[0], Boolean.valueOf(nameValue[1]));
        }
    }

    public static MeshDevice start(int port, String... options) throws Exception {
        return new MeshDevice(port, options);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String[] segments = request.path.split("/");
        if (segments.length != 4 || !"mesh".equals(segments[1])) {
            return error(404, "no such resource");
        }
        if (!"1".equals(request.header("X-bjn-mesh-version"))) {
            return error(400, "unsupported mesh version");
        }
        switch (request.method + " " + segments[3]) {
            case "GET status":
                return json(Map.of("callActive", inCall, "microphoneMuted", muted));
            case "GET capabilities":
                return json(capabilities);
            case "POST join":
                if (inCall) {
                    return error(409, "already in a call");
                }
                inCall = true;
                muted = false;
                dialled = request.params.get("dialString");
                meetingId = request.params.get("meetingId");
                return text("");
            case "POST hangup":
                inCall = false;
                return text("");
            case "POST mutemicrophone":
            case "POST unmutemicrophone":
                muted = segments[3].startsWith("mute");
                return text("");
            case "PUT meetings":
                List<String> ids = new ArrayList<>();
                for (JsonNode meeting : json.readTree(request.body).path("meetings")) {
                    ids.add(meeting.path("meetingId").asText());
                }
                pushedMeetingIds = ids;
                return text("");
            default:
                return error(404, "no such resource");
        }
    }
}

/*
 * Stand-in, not a real device: a Lifesize Icon's command interface, where every command is a POST
 * to /<Command> with {"call": <Command>, "params": ...}. It keeps the call, the mute state and the
 * scheduling manager's entries (enabled flag, entries by id, paging handles).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public final class LifesizeIconDevice extends HttpDevice {

    private static final int PAGE_SIZE = 2;

    /** The scheduling manager's entries, by id. */
    public final Map<String, JsonNode> entries = new ConcurrentHashMap<>();

    public volatile boolean managerEnabled;

    private final Map<Integer, List<JsonNode>> pages = new HashMap<>();
    private int callId;

    private LifesizeIconDevice(int port) throws Exception {
        super(port);
    }

    public static LifesizeIconDevice start(int port, String... options) throws Exception {
        return new LifesizeIconDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        JsonNode params = json.readTree(request.body).path("params");
        switch (request.method + " " + request.path) {
            case "POST /Conf_getConferenceCallsByNatural":
                return json(Map.of("calls", Map.of("count", inCall ? 1 : 0, "callIds", inCall ? List.of(callId) : List.of())));
            case "POST /Conf_getCallDetails":
                return inCall && params.path("callId").asInt() == callId ? json(Map.of("details", Map.of("number", dialled)))
                        : error(404, "No such call");
            case "POST /Conf_dialCall":
                inCall = true;
                callId++;
                // Dialling here makes the call count as up at once, with no far end, until it is
                // terminated; on a real Icon whether a call is up depends on the remote side
                // answering.
                dialled = params.path("number").asText();
                return json(Map.of("_rv", 0));
            case "POST /Conf_terminateConferenceCalls":
                inCall = false;
                return json(Map.of("_rv", 0));
            case "POST /Audio_getMuteState":
                return json(Map.of("state", muted ? "muted" : "unmuted"));
            case "POST /Audio_mute":
            case "POST /Audio_unmute":
                muted = request.path.endsWith("_mute");
                return json(Map.of("_rv", 0));
            case "POST /SysInfo_getInfo":
                // These values are fixed here and the same on every run; a real Icon reports its
                // own maker, model name and software build.
                Map<String, String> info = Map.of("info.system.buildoem", "Lifesize", "info.system.marketingname", "Icon stand-in",
                        "info.system.buildversion", "3.9.0", "info.system.builddate", "2020-01-01");
                String name = params.path("name").asText();
                return info.containsKey(name) ? json(Map.of("value", info.get(name))) : error(404, "No such info");
            case "POST /Manager_getManagerEnabled":
                return json(Map.of("enabled", managerEnabled ? 1 : 0));
            case "POST /Manager_setManagerEnabled":
                managerEnabled = params.path("enabled").asBoolean();
                return json(Map.of("_rv", 0));
            case "POST /Manager_getEntries":
                int handle = pages.size() + 1;
                pages.put(handle, new ArrayList<>(entries.values()));
                return json(Map.of("_rv", handle));
            case "POST /Manager_getNext":
                List<JsonNode> rest = pages.getOrDefault(params.path("handle").asInt(), new ArrayList<>());
                List<JsonNode> page = rest.subList(0, Math.min(PAGE_SIZE, rest.size()));
                if (page.isEmpty()) {
                    return json(Map.of("_rv", 1));
                }
                String buffer = json.writeValueAsString(page);
                page.clear();
                return json(Map.of("_rv", 0, "buffer", buffer));
            case "POST /Manager_deleteEntries":
                json.readTree(params.path(0).asText()).forEach(id -> entries.remove(id.asText()));
                return json(Map.of("_rv", 0));
            case "POST /Manager_saveEntries":
                for (JsonNode entry : (ArrayNode) json.readTree(params.path(0).asText())) {
                    entries.put(entry.path("id").asText(), entry);
                }
                return json(Map.of("_rv", 0));
            default:
                return error(404, "Not Found");
        }
    }
}

/*
 * Stand-in, not a real device: a StarLeaf endpoint's JSON API, POST /action for commands and
 * GET /state?filter=... for the calls and audio sections of its state.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

public final class StarLeafDevice extends HttpDevice {

    private StarLeafDevice(int port) throws Exception {
        super(port);
    }

    public static StarLeafDevice start(int port, String... options) throws Exception {
        return new StarLeafDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if ("GET".equals(request.method) && "/state".equals(request.path)) {
            List<String> filter = List.of(request.params.getOrDefault("filter", "calls,audio").split(","));
            Map<String, Object> state = new LinkedHashMap<>();
            if (filter.contains("calls")) {
                state.put("calls", Map.of("list", inCall ? List.of(Map.of("number", String.valueOf(dialled))) : List.of()));
            }
            if (filter.contains("audio")) {
                state.put("audio", Map.of("mute", muted));
            }
            return json(state);
        }
        if (!"POST".equals(request.method) || !"/action".equals(request.path)) {
            return error(404, "no such resource");
        }
        JsonNode action = json.readTree(request.body);
        switch (action.path("action").asText()) {
            case "dial":
                inCall = true;
                dialled = action.path("number").asText();
                return json(Map.of("result", "ok"));
            case "hangup":
                inCall = false;
                return json(Map.of("result", "ok"));
            case "audio_mute":
                if (action.has("on")) {
                    muted = action.get("on").asBoolean();
                } else if (action.has("off")) {
                    muted = !action.get("off").asBoolean();
                }
                return json(Map.of("result", "ok"));
            default:
                return error(400, "unknown action");
        }
    }
}

/*
 * Stand-in, not a real device: a Polycom RealPresence Debut's /api interface (calls, audio mute,
 * settings). It keeps the call, the mute state and the calendar settings last put.
 */
package standin;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

public final class PolycomDebutDevice extends HttpDevice {

    /** The "calendarSettings" object last put to /api/settings, or null. */
    public volatile JsonNode calendarSettings;

    private PolycomDebutDevice(int port) throws Exception {
        super(port);
    }

    public static PolycomDebutDevice start(int port, String... options) throws Exception {
        return new PolycomDebutDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        switch (request.method + " " + request.path) {
            case "POST /api/calls/make_call":
                String uri = json.readTree(request.body).path("uri").asText("");
                if (uri.isEmpty()) {
                    return error(400, "uri is required");
                }
                inCall = true;
                dialled = uri;
                return json(Map.of());
            case "DELETE /api/calls/drop_call":
                inCall = false;
                return json(Map.of());
            case "GET /api/calls/call_info":
                return json(Map.of("count", inCall ? 1 : 0, "data", inCall ? List.of(Map.of("uri", dialled)) : List.of()));
            case "GET /api/calls/audio_mute":
                return json(Map.of("mute", muted));
            case "PUT /api/calls/audio_mute":
                muted = json.readTree(request.body).path("enableMute").asBoolean();
                return json(Map.of());
            case "GET /api/settings":
                String key = request.params.getOrDefault("keys", "");
                // The model and software version are fixed strings here, while a real device
                // reports its own; any other keys value gets an empty object.
                return json("deviceInfo".equals(key) ? Map.of(key, Map.of("model", "Debut stand-in"))
                        : "softVersion".equals(key) ? Map.of(key, "1.3.2") : Map.of());
            case "PUT /api/settings":
                JsonNode settings = json.readTree(request.body).get("calendarSettings");
                if (settings == null) {
                    return error(400, "no settings given");
                }
                calendarSettings = settings;
                return json(Map.of());
            default:
                return error(404, "Not Found");
        }
    }
}

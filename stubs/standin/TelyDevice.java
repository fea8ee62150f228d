/*
 * Stand-in, not a real device: a Tely endpoint's HTTP API under /api/v1/. Commands are POSTs with
 * their arguments as URL-encoded JSON in the "value" parameter; errors are HTTP 409 with a text.
 */
package standin;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

public final class TelyDevice extends HttpDevice {

    /** Meeting id and passcode of a native meeting join. */
    public volatile String meetingId;
    public volatile String passcode;

    private int callId;

    private TelyDevice(int port) throws Exception {
        super(port);
    }

    public static TelyDevice start(int port, String... options) throws Exception {
        return new TelyDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String path = request.path.replaceAll("/+$", "");
        if ("GET".equals(request.method) && "/api/v1/callstatus".equals(path)) {
            return inCall
                    ? json(Map.of("incall", true, "callid", String.valueOf(callId),
                            "status", List.of(Map.of(String.valueOf(callId), Map.of("audiomuted", muted)))))
                    : json(Map.of("incall", false));
        }
        if (!"POST".equals(request.method) || !path.startsWith("/api/v1/service/")) {
            return error(404, "no such command");
        }
        JsonNode value = json.readTree(request.params.getOrDefault("value", "{}"));
        switch (path.substring("/api/v1/service/".length())) {
            case "sip/call/start":
            case "bluejeans/call/start":
                if (inCall) {
                    return error(409, "already in a call");
                }
                // The call counts as connected as soon as the start command is taken, whatever the
                // URI or meeting id, so no ringing or failed call is ever reported here, unlike a
                // real endpoint.
                inCall = true;
                muted = false;
                callId++;
                dialled = value.path("touri").textValue();
                meetingId = value.path("meetingid").textValue();
                passcode = value.path("passcode").textValue();
                return text("{}");
            case "sip/call/end":
            case "bluejeans/call/end":
                if (!inCall) {
                    return error(409, "no call to end");
                }
                inCall = false;
                return text("{}");
            case "sip/call/mutemic":
                if (!inCall) {
                    return error(409, "no call to mute");
                }
                muted = value.path("mutemic").asBoolean();
                return text("{}");
            default:
                return error(404, "no such command");
        }
    }
}

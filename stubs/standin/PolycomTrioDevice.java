/*
 * Stand-in, not a real device: a Polycom Trio's /api/v1 interface. Like the device, it answers
 * HTTP 200 with its own "Status" code (2000 ok, 4007 no such call, 4001 busy) and the result under
 * "data". It keeps the call, the mute state and the configuration parameters set; for a moment
 * after a configuration change it answers "busy".
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

public final class PolycomTrioDevice extends HttpDevice {

    private static final long BUSY_MILLIS = 150;

    /** The configuration parameters set through mgmt/config/set, by name. */
    public final Map<String, String> config = new ConcurrentHashMap<>();

    private int calls;
    private long busyUntil;

    private PolycomTrioDevice(int port) throws Exception {
        super(port);
    }

    public static PolycomTrioDevice start(int port, String... options) throws Exception {
        return new PolycomTrioDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if (System.currentTimeMillis() < busyUntil) {
            return status("4001", null);
        }
        JsonNode data = request.body.isEmpty() ? json.missingNode() : json.readTree(request.body).path("data");
        switch (request.method + " " + request.path) {
            case "POST /api/v1/callctrl/dial":
                if (data.path("Dest").asText("").isEmpty()) {
                    return status("4000", null);
                }
                inCall = true;
                calls++;
                dialled = data.path("Dest").asText();
                return status("2000", null);
            case "GET /api/v1/webCallControl/callStatus":
                return inCall ? status("2000", Map.of("CallHandle", handle(), "RemotePartyNumber", dialled)) : status("4007", null);
            case "POST /api/v1/callctrl/endCall":
                if (!inCall || !handle().equals(data.path("Ref").asText())) {
                    return status("4007", null);
                }
                inCall = false;
                return status("2000", null);
            case "POST /api/v1/callctrl/mute":
                if (!inCall) {
                    return status("4007", null);
                }
                muted = "1".equals(data.path("state").asText());
                return status("2000", null);
            case "GET /api/v1/mgmt/device/info":
                // A fixed answer, not read from any real device.
                return status("2000", Map.of("ModelNumber", "Trio stand-in", "FirmwareRelease", "7.2.2"));
            case "POST /api/v1/mgmt/config/set":
                data.fields().forEachRemaining(parameter -> config.put(parameter.getKey(), parameter.getValue().asText()));
                busyUntil = System.currentTimeMillis() + BUSY_MILLIS;
                return status("2000", null);
            default:
                return error(404, "Not Found");
        }
    }

    private String handle() {
        return "0x" + Integer.toHexString(0x1000 + calls);
    }

    private Reply status(String status, Object data) throws Exception {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Status", status);
        if (data != null) {
            reply.put("data", data);
        }
        return json(reply);
    }
}

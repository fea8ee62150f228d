/*
 * Stand-in, not a real device: a Polycom RealPresence Group's /rest interface (conferences, audio
 * mute, system, calendar meetings, config variables). It keeps the conference's connections, the
 * mute state and the configuration variables a calendar push sets.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class PolycomGroupDevice extends HttpDevice {

    /** The configuration variables set through /rest/config, by name. */
    public final Map<String, String> config = new ConcurrentHashMap<>();

    /** The addresses connected in conference 0; none when idle. */
    public final List<String> connections = new ArrayList<>();

    protected PolycomGroupDevice(int port) throws Exception {
        super(port);
    }

    public static PolycomGroupDevice start(int port, String... options) throws Exception {
        return new PolycomGroupDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        switch (request.method + " " + request.path) {
            case "POST /rest/conferences":
                if (inCall) {
                    return error(409, "A conference is already in progress");
                }
                return connect(request);
            case "POST /rest/conferences/0/connections":
                return inCall ? connect(request) : error(404, "No conference 0");
            case "POST /rest/conferences/0":
                if (!"hangup".equals(request.params.get("action"))) {
                    return error(400, "Unknown action");
                }
                hangUp();
                return json(json.createObjectNode());
            case "GET /rest/conferences":
                return json(conferences());
            case "GET /rest/audio/muted":
                return json(muted);
            case "PUT /rest/audio/muted":
                muted = json.readTree(request.body).asBoolean();
                return json(muted);
            case "GET /rest/system":
                // The model is this class's simple name and the software version and build are
                // fixed strings, so a subclass reports its own class name, while a real device
                // reports its actual model and firmware.
                return json(Map.of("model", getClass().getSimpleName(), "softwareVersion", "6.2.2", "build", "1234"));
            case "GET /rest/calendar/meetings":
                // Meetings come from the calendar server, which this stand-in never polls.
                return json(json.createArrayNode());
            case "POST /rest/config":
                return setConfig(json.readTree(request.body));
            default:
                return error(404, "Not Found");
        }
    }

    /** Adds the dialled address (form or JSON "address") to conference 0. */
    protected Reply connect(Request request) throws Exception {
        String address = request.params.containsKey("address") ? request.params.get("address")
                : json.readTree(request.body).path("address").asText(null);
        if (address == null || address.isEmpty()) {
            return error(400, "address is required");
        }
        connections.add(address);
        dialled = address;
        inCall = true;
        return json(conferences().get(0));
    }

    protected void hangUp() {
        connections.clear();
        inCall = false;
    }

    protected ArrayNode conferences() {
        ArrayNode conferences = json.createArrayNode();
        if (inCall) {
            ArrayNode list = conferences.addObject().put("id", 0).putArray("connections");
            connections.forEach(address -> list.addObject().put("address", address));
        }
        return conferences;
    }

    private Reply setConfig(JsonNode body) throws Exception {
        ObjectNode reply = json.createObjectNode();
        ArrayNode results = reply.putArray("vars");
        for (JsonNode variable : body.path("vars")) {
            String name = variable.path("name").asText();
            config.put(name, variable.path("value").asText());
            results.addObject().put("name", name).put("requestedValue", variable.path("value").asText()).put("result", "NOERROR");
        }
        return json(reply);
    }
}

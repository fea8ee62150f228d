/*
 * Stand-in, not a real device: a Yealink VC800's /servlet?p=home&q=sendmsg&msgtype=... interface.
 * It answers "ok" to a dial, "complated" to a hang-up (the device's spelling) and JSON to
 * callingContacts.
 */
package standin;

import java.util.List;
import java.util.Map;

public final class YealinkDevice extends HttpDevice {

    /** The call type label of the last dial, e.g. "SIP IP Call". */
    public volatile String callType;

    private YealinkDevice(int port) throws Exception {
        super(port);
    }

    public static YealinkDevice start(int port, String... options) throws Exception {
        return new YealinkDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if (!"/servlet".equals(request.path) || !"sendmsg".equals(request.params.get("q"))) {
            return error(404, "Not Found");
        }
        switch (request.params.getOrDefault("msgtype", "")) {
            case "video":
                if (inCall) {
                    return text("busy");
                }
                inCall = true;
                muted = false;
                dialled = request.params.get("name");
                callType = request.params.get("calltypevalue");
                return text("ok");
            case "hangup":
                inCall = false;
                return text("complated");
            case "mute":
                muted = "1".equals(request.params.get("value"));
                return text("ok");
            case "callingContacts":
                return json(Map.of("list", inCall ? List.of(Map.of("number", String.valueOf(dialled))) : List.of(), "mute", muted ? 1 : 0));
            default:
                return error(400, "unknown msgtype");
        }
    }
}

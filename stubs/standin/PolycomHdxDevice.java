/*
 * Stand-in, not a real device: a Polycom HDX's web interface (form posts to its CGI pages, the
 * connection and near-video pages it scripts, /system.xml, the calendaring form). It keeps the
 * call, the mute state and the calendar form last posted.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PolycomHdxDevice extends HttpDevice {

    /** The calendar settings last posted to /a_calendaring.htm, by form field. */
    public final Map<String, String> calendar = new ConcurrentHashMap<>();

    private PolycomHdxDevice(int port) throws Exception {
        super(port);
    }

    public static PolycomHdxDevice start(int port, String... options) throws Exception {
        return new PolycomHdxDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        switch (request.method + " " + request.path) {
            case "POST /a_manualdial.cgi":
                inCall = true;
                dialled = request.params.get("dialnumber");
                return text("");
            case "POST /a_apicommand.cgi":
                return apiCommand(request.params.getOrDefault("apicommand", ""));
            case "GET /a_getlastconnectionmsg.htm":
                return text("var msg = \"1|video|1472|" + (inCall ? "connected" : "disconnected")
                        + "|out|0|" + (inCall ? dialled : "") + "|0\";\nvar refresh = 5;");
            case "GET /a_nearvideoi.htm":
                return text("var muteMe = \"" + (muted ? "on" : "off") + "\";");
            case "GET /system.xml":
                // The model and software version are fixed here, while a real device reports its
                // own.
                return new Reply(200, "application/xml", "<SYSTEM><MODEL>HDX stand-in</MODEL><SOFTWAREVERSION>3.1.14</SOFTWAREVERSION></SYSTEM>");
            case "POST /a_calendaring.htm":
                calendar.clear();
                calendar.putAll(request.params);
                request.exchange.getResponseHeaders().set("Location", "/a_calendaring.htm");
                return new Reply(302, "text/html", "");
            default:
                return error(404, "Not Found");
        }
    }

    private Reply apiCommand(String command) {
        switch (command) {
            case "hangup all":
                inCall = false;
                return apiResult("success", command, "");
            case "mute near on":
            case "mute near off":
                muted = command.endsWith("on");
                return apiResult("success", command, "");
            case "mute near get":
                return apiResult("success", command, "<result>mute near " + (muted ? "on" : "off") + "</result>");
            default:
                return apiResult("failed", command, "");
        }
    }

    private static Reply apiResult(String status, String command, String result) {
        return new Reply(200, "application/xml", "<apiresult><command status=\"" + status + "\">" + command + "</command>" + result + "</apiresult>");
    }
}

/*
 * Stand-in, not a real device: a Sony PCS-XG80's web CGI /cgi-bin/qcs_webcgi.cgi. Commands are
 * chosen by "cgipage"; the status pages are HTML whose icon names show the call and mute state.
 */
package standin;

public final class SonyDevice extends HttpDevice {

    private SonyDevice(int port) throws Exception {
        super(port);
    }

    public static SonyDevice start(int port, String... options) throws Exception {
        return new SonyDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if (!"/cgi-bin/qcs_webcgi.cgi".equals(request.path)) {
            return error(404, "Not Found");
        }
        String page = request.params.getOrDefault("cgipage", "");
        String kind = request.params.getOrDefault("kind", "");
        if ("cgi_dial".equals(page) && "0".equals(kind)) {
            inCall = true;
            muted = false;
            dialled = request.params.get("dial");
        } else if ("cgi_dial".equals(page) && "4".equals(kind)) {
            inCall = false;
        } else if ("cgi_ctrl2".equals(page) && "0".equals(kind) && "3".equals(request.params.get("button"))) {
            muted = !muted;
        } else if ("cgi_top1".equals(page)) {
            return html("<img src=\"/img/pow_comm_" + (inCall ? "onon" : "off") + ".png\">");
        } else if ("cgi_jpeg".equals(page)) {
            return html("<img src=\"/img/mntr_mic_n_" + (muted ? "off" : "on") + ".png\">");
        } else {
            return error(400, "Bad Request");
        }
        return html("<p>OK</p>");
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html", "<html><body>" + body + "</body></html>");
    }
}

/*
 * Stand-in, not a real device: a Polycom VideoOS device's /rest interface. It answers like the
 * Group stand-in, except that a call is ended with DELETE /rest/conferences/<id> and the
 * microphone is set with POST /rest/audio/muted, which fails with 400 outside a call.
 */
package standin;

public final class PolycomVideoosDevice extends PolycomGroupDevice {

    private PolycomVideoosDevice(int port) throws Exception {
        super(port);
    }

    /**
     * The options are ignored.
     */
    public static PolycomVideoosDevice start(int port, String... options) throws Exception {
        return new PolycomVideoosDevice(port);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        switch (request.method + " " + request.path) {
            case "DELETE /rest/conferences/0":
                if (!inCall) {
                    return error(404, "No conference 0");
                }
                hangUp();
                return json(json.createObjectNode());
            case "POST /rest/audio/muted":
                if (!inCall) {
                    return error(400, "Cannot mute outside a call");
                }
                muted = json.readTree(request.body).asBoolean();
                return json(muted);
            case "POST /rest/conferences/0":
            case "PUT /rest/audio/muted":
                return error(404, "Not Found");
            default:
                return super.answer(request);
        }
    }
}

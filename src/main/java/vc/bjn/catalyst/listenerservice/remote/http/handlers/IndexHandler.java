package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import javax.ws.rs.Path;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Serves the start page, web/index.html. Mapped at "/", it also answers every URL no other
 * handler matches.
 */
@Component
@Path("/")
@Profile({"default", "no-config"})
public class IndexHandler extends ListenerServiceHttpHandler {

    // Every request gets the same page, whatever its method or path.
    @Override
    public void service(Request request, Response response) throws Exception {
        // Content type and encoding must be set before the body is written.
        response.setContentType("text/html");
        response.setCharacterEncoding(UTF_8);
        sendIndexPage(response);
    }
}

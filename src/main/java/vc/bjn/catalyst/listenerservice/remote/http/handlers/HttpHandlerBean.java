package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import javax.ws.rs.Path;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * A Grizzly handler that {@code HttpServerConfig} registers at the URL its class's {@link Path}
 * annotation names.
 */
public abstract class HttpHandlerBean extends HttpHandler {

    /**
     * The URL pattern this handler serves: the value of the class's {@link Path}.
     */
    public String getMapping() {
        // findAnnotation also searches superclasses. A handler with no @Path anywhere in its
        // hierarchy gets null here and throws NullPointerException.
        return AnnotationUtils.findAnnotation(getClass(), Path.class).value();
    }
}

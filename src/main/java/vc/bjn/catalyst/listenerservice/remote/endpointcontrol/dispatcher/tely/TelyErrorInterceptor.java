/*
 * Response filter that lets any 2xx response through untouched and throws for every other status.
 * The thrown JAX-RS exception matches the status and carries the device's error text in its
 * message and in a rebuilt response.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Response;

/**
 * Turns an error status of the device into the matching {@link WebApplicationException}, carrying
 * the device's error text, also for commands whose response is not read (mute).
 */
public class TelyErrorInterceptor implements ClientResponseFilter {

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        int status = responseContext.getStatus();
        // Checking the family lets every 2xx status pass, 204 as well as 200.
        if (responseContext.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
            return;
        }
        // The body is read once here and copied into the new response, so a caller that catches
        // the exception can still read the device's error text.
        String body = responseContext.hasEntity()
                ? new String(responseContext.getEntityStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        String message = "Tely device answered HTTP " + status + ": " + body;
        Response response = Response.status(status).entity(body).build();
        // 401 and 403 are tested before the general 4xx range, so they get their own exceptions;
        // 404 falls to ClientErrorException and 503 to ServerErrorException.
        if (status == 401) {
            throw new NotAuthorizedException(message, response);
        } else if (status == 403) {
            throw new ForbiddenException(message, response);
        } else if (status >= 400 && status < 500) {
            throw new ClientErrorException(message, response);
        } else if (status >= 500 && status < 600) {
            throw new ServerErrorException(message, response);
        }
        // Statuses outside 2xx, 4xx and 5xx, such as a 302 redirect, end here as a plain
        // WebApplicationException.
        throw new WebApplicationException(message, response);
    }
}

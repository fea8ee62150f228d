/*
 * Answers login checks with 200 "OK" or 403 "Unauthorized" in plain text. A request that
 * isAuthorized already accepts goes straight to 200. Otherwise the X-Access-Token header is looked
 * up on the remote API. The token must carry ROLE_READWRITE and, when configuration exists, belong
 * to the same enterprise as this service. The outcome is recorded on the request through
 * setAuthorized together with the token resource.
 */
package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import javax.ws.rs.Path;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.AccessToken;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.storm.client.StormClient;

@Component
@Path("/system/login")
@Profile({"default", "no-config"})
public class LoginAPIHandler extends ListenerServiceHttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginAPIHandler.class);

    @Autowired
    private Environment environment;

    @Autowired
    StormClient stormClient;

    @Override
    public void service(Request request, Response response) throws Exception {

        // A missing or empty header skips the token path, so a caller not already authorized gets
        // 403.
        String accessToken = request.getHeader("X-Access-Token");

        boolean authorized = isAuthorized(request);

        if (!authorized && accessToken != null && !accessToken.isEmpty()) {

            // The token is appended to the lookup path, and an empty response leaves authorized
            // false.
            String jsonResponse = stormGet("auth/accesstokens/" + accessToken, request, true);

            if (jsonResponse.length() > 0) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    AccessToken authResource = objectMapper.readValue(jsonResponse, AccessToken.class);

                    // This Listener Service can only support users with this role.
                    authorized = authResource.getRoles().contains("ROLE_READWRITE");

                    // If running with no-config profile, no enterprise will exist yet.
                    boolean configExists = true;
                    for (String profile : environment.getActiveProfiles()) {
                        if (profile.equals("no-config")) {
                            configExists = false;
                        }
                    }

                    if (configExists) {
                        // The enterprise comes from StormClient rather than stormGet, and its name
                        // is compared exactly, case included, with the token's enterprise name.
                        Enterprise enterprise = stormClient.enterprises().get("self");
                        // Final check - must be from the same enterprise as this Listener Service
                        authorized = authorized && enterprise.getName().equals(authResource.getEnterpriseName());
                    }

                    // Called with false as well, so a token lacking the role or from another
                    // enterprise is still recorded; a parse failure skips this call altogether.
                    setAuthorized(request, authorized, authResource);

                } catch (JsonParseException | UnrecognizedPropertyException e) {
                    LOGGER.error("Error parsing JSON response from storm. JSON: {}", jsonResponse);
                }
            }
        }

        // Both outcomes share content type and encoding; only the status and the body differ.
        if (authorized) {
            response.setStatus(HttpStatus.OK_200);
            response.setContentType("text/plain");
            response.setCharacterEncoding(UTF_8);
            response.getWriter().write("OK");
        } else {
            response.setStatus(HttpStatus.FORBIDDEN_403);
            response.setContentType("text/plain");
            response.setCharacterEncoding(UTF_8);
            response.getWriter().write("Unauthorized");
        }
    }
}

/*
 * Shows an update status page to authorized callers and the index page to everyone else. It reads
 * web/update.html, fetches a JSON manifest from the configured URI, and takes its _version field
 * as the latest release. That release is compared with the running build's version from
 * BuildVersion. The page receives the current version, the latest one or "Unknown", and a "true"
 * or "false" flag saying whether an update is available.
 */
package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.ws.rs.Path;

import org.apache.commons.io.IOUtils;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.VersionComparator;

@Component
@Path("/update")
@Profile({"default", "no-config"})
public class UpdateHandler extends ListenerServiceHttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateHandler.class);

    // Overridable through the update.manifest.uri property; otherwise the built-in default
    // manifest location is used.
    @Value("${update.manifest.uri:https://swdl.vendor.example/relay/listenerservice/manifest.json}")
    private String manifestUri;

    @Override
    public void service(Request request, Response response) throws Exception {
        response.setContentType("text/html");
        response.setCharacterEncoding(UTF_8);

        if (!isAuthorized(request)) {
            sendIndexPage(response);
        } else {

            InputStream inputStream = UpdateHandler.class.getClassLoader().getResourceAsStream("web/update.html");
            String inputString = IOUtils.toString(inputStream, UTF_8);
            inputStream.close();

            // An empty value means unknown; it stays empty when the manifest call does not return
            // 200 or when its JSON fails to parse.
            String latestVersion = "";
            String currentVersion = BuildVersion.get().getVersion();
            String needsUpdate = "false";

            // The manifest is fetched on every page view, and a connection failure throws out of
            // service because only the JSON parsing is guarded.
            URL url = new URL(manifestUri);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");

            int status = con.getResponseCode();
            if (status == 200) {
                // Lines are joined without separators, which is harmless for JSON, since newlines
                // there are only whitespace.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer content = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();

                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    JsonNode jsonNode = objectMapper.readTree(content.toString());
                    latestVersion = jsonNode.get("_version").asText();
                } catch (IOException e) {
                    LOGGER.warn("Failed to parse json", e);
                }
            }

            // Disconnect runs whatever the status code was, releasing the connection after either
            // path.
            con.disconnect();

            if (!latestVersion.isEmpty()) {
                VersionComparator versionComparator = new VersionComparator();
                // A positive result means the comparator ranks the manifest version above the
                // running one; an equal or older version leaves the flag "false".
                if (versionComparator.compare(latestVersion, currentVersion) > 0) {
                    needsUpdate = "true";
                }
            }

            inputString = inputString.replace("{{version}}", currentVersion);
            // An unknown latest version is shown as "Unknown" rather than left blank.
            inputString = inputString.replace("{{latestVersion}}", latestVersion.isEmpty() ? "Unknown" : latestVersion);
            inputString = inputString.replace("{{needsUpdate}}", needsUpdate);
            response.getWriter().write(inputString);
        }
    }


}

/*
 * Downloads Cisco macro scripts from Storm over HTTP and caches each one in memory by filename,
 * following the server's Cache-Control max-age and Last-Modified headers. An entry that has not
 * yet expired is returned with no request. An expired entry triggers a conditional GET with
 * If-Modified-Since: a 304 only renews its expiration, while a 200 replaces it. Each download
 * builds a new client from the injected provider and closes it afterwards.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

@Component
@Profile("default")
public class CiscoMacroLoaderImpl implements CiscoMacroLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(CiscoMacroLoaderImpl.class);

    /**
     * A provider rather than a single client, because getMacro wraps each obtained instance in an
     * auto-closeable client that is closed at the end of every download.
     */
    @Autowired
    @Qualifier("httpClient.relay")
    private Provider<Client> stormHttpClientProvider;

    @Autowired
    private StormClient stormClient;

    /**
     * Shared by concurrent getMacro calls of this singleton bean, so it is a concurrent map.
     */
    private final Map<String, DownloadedMacro> cachedMacrosByFilename = new ConcurrentHashMap<>();

    /**
     * Downloads a management macro from Storm as a JavaScript source file.
     *
     * @param filename
     *         the macro filename to load from the {@code /ciscomacros} endpoint
     * @return the contents of the downloaded macro file, if it was included in the response
     */
    @Override
    public DownloadedMacro getMacro(String filename) throws WebApplicationException, ProcessingException, GeneratedStormClientException {
        DownloadedMacro cachedMacro = this.cachedMacrosByFilename.get(filename);

        // Reuse the cached macro until its expiration has passed.
        if (cachedMacro != null && !cachedMacro.getExpiration().isBeforeNow()) {
            LOGGER.trace("Skipping download of Cisco macro file {} because it has already been downloaded recently.", filename);
            return cachedMacro;
        } else {
            Response response = null;

            // The response is closed before the client.
            try (AutoCloseableClient client = new AutoClosableClientImpl(this.stormHttpClientProvider.get())) {
                try {
                    WebTarget target = client
                            .target(this.stormClient.$configuration().getBaseUri())
                            .path("..")
                            .path("ciscomacros")
                            .path(filename);
                    Invocation.Builder request = target.request();

                    // Only an entry that was cached earlier but has since expired reaches this
                    // point, so its stored Last-Modified time makes the request conditional.
                    if (cachedMacro != null) {
                        request.header(HttpHeaders.IF_MODIFIED_SINCE, cachedMacro.getLastModified().toDate());
                    }

                    response = request.get();
                    switch (Response.Status.fromStatusCode(response.getStatus())) {
                        case OK:
                            LOGGER.debug("Downloaded Cisco macro file {}", filename);
                            cachedMacro = new DownloadedMacro();
                            cachedMacro.setScript(response.readEntity(String.class));
                            cachedMacro.setLastModified(new DateTime(response.getLastModified()));
                            // Example: Cache-Control max-age=300 gives an expiration 300 seconds
                            // from now, and calls within that window return this entry without
                            // contacting Storm.
                            cachedMacro.setMaxAge(CacheControl.valueOf(response.getHeaderString(HttpHeaders.CACHE_CONTROL)).getMaxAge());
                            cachedMacro.setExpiration(new DateTime().plusSeconds(cachedMacro.getMaxAge()));
                            // The version comes from a separate Storm system-version call, not
                            // from the macro file or its response headers.
                            cachedMacro.setVersion(this.stormClient.system().getVersion().getVersion());
                            // Concurrent calls that all find a missing or expired entry each
                            // download, and the last put replaces the earlier entries.
                            this.cachedMacrosByFilename.put(filename, cachedMacro);
                            break;
                        // A 304 keeps the cached script and version, and restarts the expiration
                        // window from now using the previously stored max-age.
                        case NOT_MODIFIED:
                            LOGGER.trace("Cisco macro file {} has not been updated in Storm since the last time it was downloaded by the Listener Service.", filename);
                            // use cached macro;
                            cachedMacro.setExpiration(new DateTime().plusSeconds(cachedMacro.getMaxAge()));
                            break;
                        // Any other status is reported to the caller as a WebApplicationException
                        // that carries the response.
                        default:
                            LOGGER.error("Failed to download Cisco macro file {} due to {} status code", target.getUri(), response.getStatus());
                            throw new WebApplicationException(response);
                    }

                    return cachedMacro;
                } finally {
                    // response stays null if building the request or the GET throws, so it is
                    // closed only when one was received; this runs before try-with-resources
                    // closes the client.
                    if (response != null) {
                        response.close();
                    }
                }
            }
        }
    }

}

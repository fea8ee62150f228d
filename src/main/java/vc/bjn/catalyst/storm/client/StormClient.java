/*
 * Builds one WebTarget at the API root with the auth filter registered, and hands out accessor
 * objects whose methods append path segments to that root and GET JSON through read. The accessor
 * classes are inner, non-static classes, so they reach the outer root. Meetings also reuses the
 * endpoints collection's path to build the per-endpoint meeting list. Configuration exposes the
 * same root URI and filter instance for requests built outside these accessors. read maps every
 * failure into GeneratedStormClientException.
 */
package vc.bjn.catalyst.storm.client;

import java.net.URI;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.storm.client.auth.StormAuthFilter;

/**
 * Client of the Relay REST API rooted at {@code api.uri}, on its own {@code httpClient.relay} client: one
 * accessor per collection the listener service reads, each request signed by {@link StormAuthFilter}.
 * Every failed call throws {@link GeneratedStormClientException}.
 */
@Component
@Profile({"default", "no-config"})
public class StormClient {

    /** The API root when {@code api.uri} is not set, as in the no-config profile. */
    static final String DEFAULT_API_ROOT = "https://relay.videoservice.example/api/";

    // Holds the same StormAuthFilter instance that is registered on the client, so hand-built
    // requests carry the same headers as the accessors.
    private final Configuration configuration;
    // WebTarget.path returns a new target, so requests never change this shared root.
    private final WebTarget root;
    // Field initializers run before the constructor body sets root, which is harmless because the
    // Resources constructor only stores a path and a type.
    private final Resources<Enterprise> enterprises = new Resources<>("enterprises", Enterprise.class);
    private final Meetings meetings = new Meetings();
    private final Resources<Endpoint> endpoints = new Resources<>("endpoints", Endpoint.class);
    private final Resources<DialStyle> dialstyles = new Resources<>("dialstyles", DialStyle.class);
    private final SystemResource system = new SystemResource();

    @Autowired
    public StormClient(@Value("${api.uri:" + DEFAULT_API_ROOT + "}") URI baseUri,
            @Value("${listenerServiceId:}") String listenerServiceId,
            @Value("${amqp.username:}") String username,
            @Value("${amqp.password:}") String encryptedPassword,
            PasswordDecryptionService passwordDecryptionService,
            @Qualifier("httpClient.relay") Client client) {
        // One filter serves both the registered client and Configuration, so its cached
        // Authorization value is built once for both.
        StormAuthFilter authFilter = new StormAuthFilter(listenerServiceId, username, encryptedPassword, passwordDecryptionService);
        this.configuration = new Configuration(baseUri, authFilter);
        // Per JAX-RS, register changes the injected client's own configuration, so every target
        // made from that client now passes through this filter.
        this.root = client.register(authFilter).target(baseUri);
    }

    public Resources<Enterprise> enterprises() {
        return enterprises;
    }

    public Meetings meetings() {
        return meetings;
    }

    public Resources<Endpoint> endpoints() {
        return endpoints;
    }

    public Resources<DialStyle> dialstyles() {
        return dialstyles;
    }

    public SystemResource system() {
        return system;
    }

    // Returns the single Configuration built in the constructor; both of its fields are final.
    public Configuration $configuration() {
        return configuration;
    }

    // Example: a 404 from enterprises().get("42") arrives as a WebApplicationException and becomes
    // status 404 with Relay's error body. A refused connection or an unreadable body arrives as
    // ProcessingException and becomes status 0.
    private static <T> T read(WebTarget target, GenericType<T> type) throws GeneratedStormClientException {
        try {
            return target.request(MediaType.APPLICATION_JSON_TYPE).get(type);
        } catch (WebApplicationException e) {
            throw GeneratedStormClientException.fromWebApplicationException(e);
        } catch (ProcessingException e) {
            throw new GeneratedStormClientException(e);
        }
    }

    /**
     * One collection of the API ({@code <api>/<path>/<id>}).
     */
    public class Resources<T> {

        /**
         * Package-private so that Meetings can build its list path from the endpoints collection's
         * path.
         */
        final String path;
        /**
         * Wrapping the class in a GenericType gives read one signature for both single objects and
         * typed lists.
         */
        private final GenericType<T> type;

        Resources(String path, Class<T> type) {
            this.path = path;
            this.type = new GenericType<>(type);
        }

        public T get(String id) throws GeneratedStormClientException {
            // Example: get("42") on enterprises sends a GET to <api>/enterprises/42.
            return read(root.path(path).path(id), type);
        }
    }

    /**
     * Meeting occurrences, looked up by instance id, and the meetings booked on an endpoint
     * ({@code <api>/endpoints/<endpointId>/meetings}).
     */
    public class Meetings extends Resources<Meeting> {

        Meetings() {
            super("meetings", Meeting.class);
        }

        public List<Meeting> list(String endpointId) throws GeneratedStormClientException {
            // The anonymous subclass keeps List<Meeting> as a runtime type, so the JSON array is
            // read into Meeting objects.
            return read(root.path(endpoints.path).path(endpointId).path("meetings"), new GenericType<List<Meeting>>() {});
        }
    }

    /**
     * Facts about the Relay service itself.
     */
    public class SystemResource {

        /** Relay's release ({@code <api>/system/version}). */
        public SystemVersion getVersion() throws GeneratedStormClientException {
            // Unlike the collections, this reads a fixed path and takes no id.
            return read(root.path("system").path("version"), new GenericType<>(SystemVersion.class));
        }
    }

    /**
     * Relay's release, e.g. {"version": "1.0.0"}.
     */
    public static class SystemVersion {

        /**
         * Filled through the setter by JSON binding; it stays null when the answer has no version
         * field.
         */
        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    /**
     * What a hand-built request to Relay needs: the API root and the filter that signs the request.
     */
    public static class Configuration {

        private final URI baseUri;
        private final StormAuthFilter requestAuthFilter;

        /**
         * Package-private, so only StormClient creates one.
         */
        Configuration(URI baseUri, StormAuthFilter requestAuthFilter) {
            this.baseUri = baseUri;
            this.requestAuthFilter = requestAuthFilter;
        }

        public URI getBaseUri() {
            return baseUri;
        }

        public StormAuthFilter getRequestAuthFilter() {
            return requestAuthFilter;
        }
    }
}

package vc.bjn.catalyst.listenerservice.config;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

/**
 * The shared JSON mapper and the HTTP client for calls to Relay.
 */
@Configuration
public class HttpClientConfig {

    /**
     * Jersey reads both timeouts in milliseconds: 10 s to open a connection and 60 s to wait for a
     * response.
     */
    static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    static final int READ_TIMEOUT_MILLIS = 60_000;

    /**
     * Jackson mapper that knows Joda dates and ignores unknown properties.
     */
    @Bean
    public ObjectMapper objectMapper() {
        // One mapper is shared by the whole program. Unknown properties are skipped, so fields
        // added to a JSON document do not make reading it fail.
        return new ObjectMapper()
                .registerModule(new JodaModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * A new client on each request, since its users close it after each call.
     */
    @Bean("httpClient.relay")
    @Scope("prototype")
    public Client relayHttpClient(ObjectMapper objectMapper) {
        // Prototype scope gives every injection point or getBean call its own client, so closing
        // one client leaves the others open.
        return ClientBuilder.newClient(jsonClientConfig(objectMapper));
    }

    /**
     * Client settings that all HTTP clients here share: the Apache connector, timeouts, redirects
     * and JSON through the given mapper.
     */
    public static ClientConfig jsonClientConfig(ObjectMapper objectMapper) {
        // The resolver registered last makes Jersey's Jackson provider use the given mapper, with
        // its Joda module and lenient reading, instead of a default one.
        return new ClientConfig()
                .connectorProvider(new ApacheConnectorProvider())
                .property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT_MILLIS)
                .property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT_MILLIS)
                .property(ClientProperties.FOLLOW_REDIRECTS, true)
                .register(JacksonFeature.class)
                .register(new ObjectMapperResolver(objectMapper));
    }

    /**
     * Returns the same mapper whatever type is read or written.
     */
    private static final class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

        private final ObjectMapper objectMapper;

        ObjectMapperResolver(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return objectMapper;
        }
    }
}

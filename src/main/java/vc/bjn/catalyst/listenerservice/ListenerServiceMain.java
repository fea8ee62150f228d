package vc.bjn.catalyst.listenerservice;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Profiles;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourcePropertySource;

import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.config.HttpListenerSettings;
import vc.bjn.catalyst.listenerservice.listener.delivery.CommandDeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompSubscriptionManager;

/**
 * Starts the listener service: a Spring context over {@code vc.bjn.catalyst} configured from
 * {@code listenerservice.properties} in the working directory (or the file named by the system
 * property {@code listenerservice.properties}) and the system properties, with the profiles in
 * {@code spring.profiles.active}. With the {@code webstomp} profile the command handler is
 * subscribed to the broker.
 */
@Configuration
@ComponentScan("vc.bjn.catalyst")
public class ListenerServiceMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerServiceMain.class);

    /**
     * Volatile, because shutdown may run on a thread other than main and must see the context that
     * main set.
     */
    private static volatile AnnotationConfigApplicationContext context;

    public static void main(String[] args) throws Exception {
        // The relative default resolves against the working directory.
        String file = System.getProperty("listenerservice.properties", "listenerservice.properties");
        context = createContext(new File(file));
        // Registered before refresh, so a JVM shutdown during startup still closes the context.
        context.registerShutdownHook();
        context.refresh();
        // Subscriptions start only after refresh, once all beans exist; outside the webstomp
        // profile no consumer starts.
        if (context.getEnvironment().acceptsProfiles(Profiles.of("webstomp"))) {
            WebStompSubscriptionManager subscriptions = context.getBean(WebStompSubscriptionManager.class);
            CommandDeliveryHandler handler = context.getBean(CommandDeliveryHandler.class);
            for (String topic : CommandDeliveryHandler.COMMAND_TYPES) {
                // Starts one consumer per command type, all feeding the same handler.
                subscriptions.startConsumerForQueue(handler, topic);
            }
        }
        LOGGER.info("Listener service started");
        // The server threads are daemons; the process lives until shutdown or a signal.
        new CountDownLatch(1).await();
    }

    /**
     * A context of this configuration, not yet refreshed, with the settings of the given file
     * (when it exists) after the system properties.
     */
    public static AnnotationConfigApplicationContext createContext(File properties) throws IOException {
        AnnotationConfigApplicationContext created = new AnnotationConfigApplicationContext();
        // A missing file, or a directory, only logs a warning; the defaults and system properties
        // still apply.
        if (properties.isFile()) {
            ResourcePropertySource settings = new ResourcePropertySource(new FileSystemResource(properties));
            // Added last, so a system property such as -Dhttp.server.port=8080 overrides the same
            // key in the file.
            created.getEnvironment().getPropertySources().addLast(settings);
            // The HTTP wire probe is switched on before the context exists, by the system property.
            if (settings.containsProperty("log.http") && System.getProperty("log.http") == null) {
                // Values loaded from a properties file are Strings, so this cast holds.
                System.setProperty("log.http", (String) settings.getProperty("log.http"));
            }
        } else {
            LOGGER.warn("No settings file {}", properties.getAbsolutePath());
        }
        created.register(ListenerServiceMain.class);
        return created;
    }

    /**
     * Logs the reason, closes the context and ends the process.
     */
    public static void shutdown(ConnectionShutdownReason reason) {
        LOGGER.warn("Shutting down: {}", reason);
        // Null when shutdown runs before main has assigned the context.
        if (context != null) {
            context.close();
        }
        // Exits with code 0 whatever the reason.
        System.exit(0);
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public HttpListenerSettings httpsListenerSettings(@Value("${http.server.listen:0.0.0.0}") String host,
            @Value("${https.server.port:443}") int port) {
        return new HttpListenerSettings("https", host, port, true);
    }

    @Bean
    public HttpListenerSettings httpListenerSettings(@Value("${http.server.listen:0.0.0.0}") String host,
            @Value("${http.server.port:80}") int port) {
        return new HttpListenerSettings("http", host, port, false);
    }
}

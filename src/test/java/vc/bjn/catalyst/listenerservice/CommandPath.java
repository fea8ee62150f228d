package vc.bjn.catalyst.listenerservice;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import standin.CloudStandIn;
import vc.bjn.catalyst.listenerservice.listener.delivery.CommandDeliveryHandler;

/**
 * The program as the tests see it: the cloud stand-in on port 18080 with the sample data, and the
 * context of {@link ListenerServiceMain} with the sample settings, without the broker. Commands go
 * to the command handler as the broker would hand them on.
 */
public final class CommandPath {

    /**
     * One instance per JVM, created lazily under the lock in get().
     */
    private static CommandPath instance;

    /**
     * Started at most once per JVM and never closed; tests needing another cloud must use another
     * port.
     */
    private static AutoCloseable cloud;

    private final AnnotationConfigApplicationContext context;

    private final ObjectMapper mapper = new ObjectMapper();

    private CommandPath() throws Exception {
        // Kept apart from instance so that if the context fails to start, a later get() does not
        // start a second server on 18080.
        if (cloud == null) {
            cloud = CloudStandIn.start(18080, Paths.get("stubs/data"));
        }
        context = ListenerServiceMain.createContext(new File("stubs/listenerservice.properties"));
        // addFirst gives this source priority over the properties file; it must precede refresh()
        // for the profile to take effect.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap("spring.profiles.active", "default")));
        context.refresh();
    }

    public static synchronized CommandPath get() throws Exception {
        if (instance == null) {
            instance = new CommandPath();
        }
        return instance;
    }

    /**
     * Sends a command of the type for the endpoint, with further body fields given as name and
     * value pairs, and returns the reply.
     */
    public JsonNode send(String type, String endpointId, Object... keyValues) throws Exception {
        ObjectNode body = mapper.createObjectNode().put("endpointId", endpointId);
        // keyValues must alternate String name and value; an odd count throws. Example:
        // send("mute", "X", "muted", true) sends {"endpointId":"X","muted":true}.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.set((String) keyValues[i], mapper.valueToTree(keyValues[i + 1]));
        }
        AtomicReference<byte[]> reply = new AtomicReference<>();
        CommandDeliveryHandler handler = context.getBean(CommandDeliveryHandler.class);
        // The reply is captured here in place of being sent to the broker; reply stays null if the
        // handler gives none.
        handler.setReplyProvider((queue, correlationId, response) -> reply.set(response));
        handler.onDelivery(null, type, 0, "replies", "test", mapper.writeValueAsBytes(body));
        return mapper.readTree(reply.get());
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }
}

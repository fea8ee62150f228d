package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.stereotype.Component;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketExtension;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Holds the one STOMP session to the broker's Web-STOMP endpoint ({@code amqp.uri}), logging in
 * with {@code amqp.username} and the encrypted {@code amqp.password}. It tells the
 * {@link WebStompSessionEventListener}s how the connection fares.
 */
@Component
@Profile("webstomp")
public class WebStompSessionHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSessionHolder.class);

    /** The broker's reply code for a connection closed by its operator. */
    private static final int CONNECTION_FORCED = 320;

    @Value("${amqp.uri:ws://127.0.0.1:15674/ws}")
    private String uri;

    @Value("${amqp.username}")
    private String username;

    /**
     * Decrypted anew on every connect; the plain password is held only in the connect headers.
     */
    @Value("${amqp.password:}")
    private String encryptedPassword;

    /**
     * Sent as the STOMP host header when connecting.
     */
    @Value("${amqp.vhost:/}")
    private String virtualHost;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    @Autowired
    private List<WebStompSessionEventListener> listeners;

    /**
     * Each handshake wraps its handler, so every connection stores its close status before passing
     * the close on to the STOMP layer.
     */
    private final WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient() {
        @Override
        public ListenableFuture<WebSocketSession> doHandshakeInternal(WebSocketHandler handler, HttpHeaders headers, URI target,
                List<String> protocols, List<WebSocketExtension> extensions, Map<String, Object> attributes) {
            // Keeps the close status, which the STOMP layer drops, to tell a forced close.
            return super.doHandshakeInternal(new WebSocketHandlerDecorator(handler) {
                @Override
                public void afterConnectionClosed(WebSocketSession webSocketSession, CloseStatus status) throws Exception {
                    closeStatus = status;
                    super.afterConnectionClosed(webSocketSession, status);
                }
            }, headers, target, protocols, extensions, attributes);
        }
    });

    {
        // With a scheduler the session negotiates heart-beats (10 s each way), so the broker does
        // not close it while no command arrives.
        ThreadPoolTaskScheduler heartBeats = new ThreadPoolTaskScheduler();
        // Daemon threads, so the heart-beat scheduler does not keep the JVM running at shutdown.
        heartBeats.setDaemon(true);
        heartBeats.initialize();
        client.setTaskScheduler(heartBeats);
    }

    /**
     * Cleared on each connect, so a close status left by the previous session is not taken for the
     * current one.
     */
    private volatile CloseStatus closeStatus;

    /**
     * Set by an ERROR frame; a close that follows one is handled as an error, not as a forced
     * close.
     */
    private volatile boolean brokerError;

    private volatile StompSession session;

    /**
     * Returns the session, connecting first when there is none yet. A session the broker has
     * dropped is returned as it is, so callers can see that it is not connected.
     */
    public synchronized StompSession getSession() throws IOException, EncryptionException {
        // Synchronized with reset, so two callers cannot connect at the same time.
        if (session == null) {
            connect(false);
        }
        return session;
    }

    public StompSession.Subscription subscribe(StompHeaders headers, StompFrameHandler handler) throws IOException, EncryptionException {
        return getSession().subscribe(headers, handler);
    }

    /**
     * Drops the current connection and connects anew; the listeners are told the connection was
     * replaced.
     */
    public synchronized void reset() {
        StompSession old = session;
        // Cleared first, so the transport error of the old session finds s != session and is
        // ignored.
        session = null;
        if (old != null && old.isConnected()) {
            old.disconnect();
        }
        try {
            // A session existed before, so listeners hear onConnectionReplaced rather than
            // onConnected. On failure session stays null, and the next getSession tries again.
            connect(old != null);
        } catch (IOException | EncryptionException e) {
            LOGGER.error("Unable to reconnect to {}", uri, e);
        }
    }

    private void connect(boolean replacing) throws IOException, EncryptionException {
        // Listeners hear onConnecting before the password is decrypted, so a decryption failure
        // comes after onConnecting without onConnectionFailed.
        listeners.forEach(WebStompSessionEventListener::onConnecting);
        closeStatus = null;
        brokerError = false;
        StompHeaders connectHeaders = new StompHeaders();
        connectHeaders.setLogin(username);
        connectHeaders.setPasscode(passwordDecryptionService.decrypt(encryptedPassword));
        connectHeaders.setHost(virtualHost);
        try {
            // Blocks for up to 30 s while holding this object's lock; on failure session is left
            // as it was.
            session = client.connect(uri, new WebSocketHttpHeaders(), connectHeaders, new SessionHandler()).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            listeners.forEach(WebStompSessionEventListener::onConnectionFailed);
            throw new IOException("Unable to connect to " + uri, e);
        }
        LOGGER.info("Connected to {}", uri);
        if (replacing) {
            listeners.forEach(WebStompSessionEventListener::onConnectionReplaced);
        } else {
            listeners.forEach(WebStompSessionEventListener::onConnected);
        }
    }

    private final class SessionHandler extends StompSessionHandlerAdapter {

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // All payloads, ERROR frame bodies included, arrive as raw bytes; handleFrame relies
            // on this for its cast.
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            // ERROR frames come here; the broker closes the connection after sending one.
            brokerError = true;
            LOGGER.error("Broker error: {} {}", headers.getFirst("message"), payload != null ? new String((byte[]) payload) : "");
        }

        @Override
        public void handleException(StompSession s, StompCommand command, StompHeaders headers, byte[] payload, Throwable e) {
            LOGGER.error("Error handling {} frame", command, e);
        }

        @Override
        public void handleTransportError(StompSession s, Throwable e) {
            LOGGER.warn("Connection to {} lost: {} {}", uri, e.toString(), closeStatus);
            // Errors from a session that has since been replaced or cleared are ignored.
            if (s != session) {
                return;
            }
            // A normal close with no error frame before it is the broker's own decision (an
            // operator closed the connection, or the broker shuts down).
            CloseStatus status = closeStatus;
            if (!brokerError && status != null && status.equalsCode(CloseStatus.NORMAL)) {
                listeners.forEach(l -> l.onConnectionForced(new ConnectionShutdownReason(CONNECTION_FORCED, status.getReason())));
            } else {
                // Off the transport's thread, since the listeners reconnect and wait for it.
                CompletableFuture.runAsync(() -> listeners.forEach(WebStompSessionEventListener::onSessionError));
            }
        }
    }
}

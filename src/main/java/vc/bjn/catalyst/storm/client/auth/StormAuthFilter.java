/*
 * JAX-RS calls filter before each request. filter adds the id header and, when a username is set,
 * the Authorization value from authorization(). authorization() builds the Basic credentials once
 * and keeps them in a field for the filter's lifetime. The password is decrypted only on that
 * first build, so a missing key or undecryptable password surfaces as an IOException on the first
 * request, not at construction. Because the cached value is never cleared, a changed password
 * takes effect only with a new filter.
 */
package vc.bjn.catalyst.storm.client.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Signs each Relay request as this listener service: Basic auth with its account ({@code amqp.username}
 * and the encrypted {@code amqp.password}, decrypted on first use) and its id ({@code listenerServiceId})
 * in the {@value #LISTENER_SERVICE_ID_HEADER} header. Unset settings add nothing.
 */
public class StormAuthFilter implements ClientRequestFilter {

    public static final String LISTENER_SERVICE_ID_HEADER = "X-Listener-Service-Id";

    private final String listenerServiceId;
    private final String username;
    private final String encryptedPassword;
    private final PasswordDecryptionService passwordDecryptionService;
    /**
     * Null until the first request that carries a username. It is read and written only inside the
     * synchronized authorization(), so concurrent first requests build it once.
     */
    private String authorization;

    public StormAuthFilter(String listenerServiceId, String username, String encryptedPassword,
            PasswordDecryptionService passwordDecryptionService) {
        this.listenerServiceId = listenerServiceId;
        this.username = username;
        this.encryptedPassword = encryptedPassword;
        this.passwordDecryptionService = passwordDecryptionService;
    }

    @Override
    public void filter(ClientRequestContext request) throws IOException {
        if (StringUtils.hasText(listenerServiceId)) {
            // putSingle replaces any value already present, so only this id is sent.
            request.getHeaders().putSingle(LISTENER_SERVICE_ID_HEADER, listenerServiceId);
        }
        // Without a username no Authorization header is sent, even when a password is configured.
        if (StringUtils.hasText(username)) {
            request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization());
        }
    }

    private synchronized String authorization() throws IOException {
        if (authorization == null) {
            // A username with no password yields credentials of the form "user:" with an empty
            // password.
            String password = "";
            if (StringUtils.hasText(encryptedPassword)) {
                try {
                    password = passwordDecryptionService.decrypt(encryptedPassword);
                } catch (EncryptionException e) {
                    // filter may throw only IOException. authorization stays null after this
                    // failure, so the next request tries the decryption again.
                    throw new IOException("Unable to decrypt amqp.password for Relay", e);
                }
            }
            // Example: username "svc" with password "pw" gives "Basic " plus the Base64 of
            // "svc:pw", that is "Basic c3ZjOnB3".
            authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        return authorization;
    }
}

package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * Gives the calendar users that endpoints sign in with. A user's password is derived from the
 * user name and domain with a key made when this service starts, so loading the same user and
 * domain again gives the same password (until a restart), and nothing needs to be stored.
 */
@Component
public class UserDetailsService {

    private static final String ALGORITHM = "HmacSHA256";

    private final SecretKeySpec key;

    /**
     * The key lives only in memory, so every derived password changes after a restart.
     */
    public UserDetailsService() {
        final byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        key = new SecretKeySpec(secret, ALGORITHM);
    }

    /**
     * The user with this name in this domain (both compared without case), with its password.
     */
    public UserDetails loadUser(final String username, final String domain) {
        try {
            // A new Mac on each call, because a Mac keeps state between init and doFinal and is
            // not thread-safe.
            final Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            // Upper case with Locale.ROOT, so case never changes the password: domain "corp" and
            // user "Alice" both give "CORP\ALICE".
            final String principal = (domain + "\\" + username).toUpperCase(Locale.ROOT);
            final byte[] digest = mac.doFinal(principal.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest encodes to 43 Base64url characters, and the first 24 are kept.
            // Those characters hold only letters, digits, '-' and '_'.
            final String password = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 24);
            return new UserDetails(domain, username, password);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        }
    }
}

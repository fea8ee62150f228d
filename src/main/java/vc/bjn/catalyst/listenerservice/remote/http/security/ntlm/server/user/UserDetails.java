package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user;

/**
 * A calendar user that an endpoint signs in with: domain, user name and password.
 */
public class UserDetails {

    private final String domain;
    private final String username;
    /**
     * Not final, so clearPassword can drop it. Read the password before clearing it; getPassword
     * returns null afterwards.
     */
    private String password;

    public UserDetails(final String domain, final String username, final String password) {
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password, or null once {@link #clearPassword()} has been called.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Drops this object's copy of the password.
     */
    public void clearPassword() {
        password = null;
    }
}

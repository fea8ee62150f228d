/*
 * Holds the six calendar settings as nullable fields, so that only the values a caller set appear
 * in the serialized calendarSettings object. Each setter from PolycomCalendarConfig fills one
 * field, and the matching getter is what Jackson reads when writing the JSON.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.debut;

import com.fasterxml.jackson.annotation.JsonInclude;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;

/**
 * Calendar settings for a RealPresence Debut, sent as the "calendarSettings" JSON object. Fields
 * never set are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DebutCalendarConfig implements PolycomCalendarConfig {
    /**
     * Boxed Boolean rather than boolean, so an unset flag stays null and is left out under
     * NON_NULL instead of being written as false.
     */
    private Boolean enabled;
    private String serverAddress;
    private String domain;
    private String username;
    private String password;
    private String mailboxAddress;

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * The primitive argument is boxed here, so once this is called, enabled is written even when
     * false.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    @Override
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    public String getMailboxAddress() {
        return mailboxAddress;
    }

    @Override
    public void setMailboxAddress(String mailboxAddress) {
        this.mailboxAddress = mailboxAddress;
    }
}

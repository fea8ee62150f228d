package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

/**
 * Calendar (Exchange account) settings written into a Polycom endpoint so that it fetches its
 * meetings from this listener.
 */
public interface PolycomCalendarConfig
{
    /**
     * Each implementation picks its own encoding and whether unset fields are sent.
     */
    void setEnabled (boolean enabled);

    void setServerAddress (String serverAddress);

    void setDomain (String domain);

    void setUsername (String username);

    void setPassword (String password);

    void setMailboxAddress (String mailboxAddress);
}

package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import java.util.HashMap;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;

/**
 * Calendar settings for an HDX, held as the form fields posted to its calendaring page. Only the
 * fields that were set are posted.
 */
public class HdxCalendarConfig extends HashMap<String, String> implements PolycomCalendarConfig
{
    @Override
    public void setEnabled (boolean enabled)
    {
        // The flag is stored as the text on or off.
        put ("calendarenable", enabled ? "on" : "off");
    }

    @Override
    public void setServerAddress (String serverAddress)
    {
        // Each setter replaces its field's earlier value; null is stored as given. With no setter
        // called, the map is empty and nothing is posted.
        put ("calendarserver", serverAddress);
    }

    @Override
    public void setDomain (String domain)
    {
        put ("calendardomain", domain);
    }

    @Override
    public void setUsername (String username)
    {
        put ("calendarusername", username);
    }

    @Override
    public void setPassword (String password)
    {
        put ("calendarpassword", password);
    }

    @Override
    public void setMailboxAddress (String mailboxAddress)
    {
        put ("calendarmailbox", mailboxAddress);
    }
}

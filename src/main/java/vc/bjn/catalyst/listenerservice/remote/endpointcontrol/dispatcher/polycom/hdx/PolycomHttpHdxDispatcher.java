/*
 * Drives a Polycom HDX endpoint through its web interface: commands such as dialing, hanging up,
 * muting and pushing calendar settings are posted as HTML form fields, and status is read back by
 * fetching its pages and XML documents. Each command method opens its own auto-closing client and
 * funnels the post through the two private sendCommand helpers, which send the form and check the
 * reply. The state methods share one client supplied by the caller: fetchEndpointState parses the
 * last connection message into a pipe-split array, and isCallActive and getCallActiveInfo read
 * fixed positions of that array, so the fetch must come first. HTTP and processing failures are
 * turned into the listener's external-system exceptions by transformHttpException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.logging.WireLogDumper;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;
import vc.bjn.helios.jaxrs.util.ExceptionConverter;

/**
 * Dispatcher for Polycom HDX endpoints over their HTTP interface.
 */
@Component
@Profile ("default")
public class PolycomHttpHdxDispatcher extends PolycomHttpDispatcher<HdxEndpointState>
{
    private static final Logger LOGGER = LoggerFactory.getLogger (PolycomHttpHdxDispatcher.class);

    @Override
    public void dial (Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException
    {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient ())
        {
            Map<String, String> params = new HashMap<> ();
            // The bridge address goes through unchanged as the number to dial.
            params.put ("dialnumber", bridgeAddress);
            params.put ("speeds", String.valueOf (1472));

            // When no protocol comes back, the macconnectiontype field is left out of the form
            // entirely rather than sent blank.
            String signalingProtocol = SignalingProtocol.getForEndpoint (endpoint, null, "h323", "sip");
            if (signalingProtocol != null)
            {
                params.put ("macconnectiontype", signalingProtocol);
            }

            // The four-argument sendCommand throws for any non-2xx reply and closes the response,
            // so nothing here needs closing.
            sendCommand (client, endpoint, "/a_manualdial.cgi", params);
        }
        catch (WebApplicationException e)
        {
            throw transformHttpException (e, endpoint);
        }
    }

    @Override
    public void hangUp (Endpoint endpoint) throws ListenerServiceException.ExternalSystemException
    {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient ())
        {
            Map<String, String> params = new HashMap<> ();
            params.put ("apicommand", "hangup all");
            //  Send HTTP call and get response
            Response response = sendCommand (client, endpoint, "/a_apicommand.cgi", params, Response.class);

            try
            {
                if (response.getStatusInfo ().getFamily () != Response.Status.Family.SUCCESSFUL)
                {
                    throw transformHttpException (ExceptionConverter.forResponse (response), endpoint);
                }
                // Expected XML response with a command element whose status attribute is "success"
                if (MediaType.APPLICATION_XML_TYPE.equals (response.getMediaType ()))
                {
                    // Takes the first command element and its status attribute; a reply lacking
                    // either raises a runtime exception from the DOM calls.
                    Document responseDoc = response.readEntity (Document.class);
                    //  Check the status of the command
                    boolean succeeded = "success"
                            .equals (responseDoc.getDocumentElement ()
                                    .getElementsByTagName ("command").item (0)
                                    .getAttributes ().getNamedItem ("status").getNodeValue ());
                    if (!succeeded)
                    {
                        throw new ListenerServiceException.ExternalSystemResponseException ("endpoint failed to hang up", null, endpoint, WireLogDumper.dumpRequest (), WireLogDumper.dumpResponse ());
                    }
                }
            }
            finally
            {
                //catch everything
                try
                {
                    // Close errors are swallowed so they cannot replace an exception already
                    // thrown in the try block.
                    response.close ();
                }
                catch (Throwable t)
                {
                }
            }
        }
        catch (WebApplicationException e)
        {
            throw transformHttpException (e, endpoint);
        }
    }

    @Override
    public HdxEndpointState fetchEndpointState (Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException
    {

        // A fresh state is returned even when the page is empty or has no msg variable, in which
        // case msgVars keeps its default.
        HdxEndpointState state = new HdxEndpointState ();

        try
        {
            //  read the last connection message
            String response = endpointTargetFactory.forEndpoint (client, endpoint).path ("/a_getlastconnectionmsg.htm").request ().get (String.class);

            if (StringUtils.isNotEmpty (response))
            {

                // The page is treated as script text: it is split into statements on ';', and the
                // first statement starting with 'var msg' is split on '|'. For 'var msg =
                // "a|b|c|connected"', index 3 becomes "connected" while index 0 keeps the 'var msg
                // = "a' prefix.
                String[] vars = response.split (";");

                for (String var : vars)
                {
                    if (var.trim ().startsWith ("var msg"))
                    {
                        //  this will get us msgVars array
                        state.msgVars = var.trim ().split ("\\|");
                        break;
                    }
                }

            }

        }
        catch (WebApplicationException | ProcessingException e)
        {
            throw transformHttpException (e, endpoint);
        }

        return state;
    }

    @Override
    public boolean isCallActive (Endpoint endpoint, Client client, HdxEndpointState state) throws ListenerServiceException.ExternalSystemException
    {

        // Index 3 of the last connection message holds the call status

        return (state == null || state.msgVars == null || state.msgVars.length < 4 || StringUtils.isEmpty (state.msgVars[3])) ? false : state.msgVars[3].trim ().equalsIgnoreCase ("connected");

    }

    @Override
    public String getCallActiveInfo (Endpoint endpoint, Client client, HdxEndpointState state) throws ListenerServiceException.ExternalSystemException
    {
        // Index 6 of the last connection message
        return (state == null || state.msgVars == null || state.msgVars.length < 7 || StringUtils.isEmpty (state.msgVars[6])) ? null : state.msgVars[6].trim ();
    }

    @Override
    public boolean isMicrophoneMuted (Endpoint endpoint, Client client, HdxEndpointState state) throws ListenerServiceException.ExternalSystemException
    {
        boolean isMicrophoneMuted;

        //  First, try the API command getter
        try
        {
            Map<String, String> params = new HashMap<> ();
            params.put ("apicommand", "mute near get");
            // Asking for a Document makes a non-2xx reply throw WebApplicationException, which is
            // what sends control to the fallback page below.
            Document responseDoc = sendCommand (client, endpoint, "/a_apicommand.cgi", params, Document.class);
            // Muted only when the first result element's first text node, trimmed, is exactly
            // 'mute near on'; any other text counts as unmuted.
            isMicrophoneMuted = ("mute near on".equals (responseDoc.getDocumentElement ().getElementsByTagName ("result").item (0).getFirstChild ().getNodeValue ().trim ()));
        }
        catch (WebApplicationException e)
        {
            //  Fall back to the near video information page
            try
            {
                //  The only thing we want out of it is the following value:
                //
                //    var muteMe = "on|off";
                String nearVideoInformationResponseBody =
                        endpointTargetFactory.forEndpoint (client, endpoint)
                                .path ("/a_nearvideoi.htm")
                                .request ()
                                .get (String.class);

                // Exact substring match, so any spacing or quoting other than the form shown above
                // reads as not muted.
                isMicrophoneMuted = nearVideoInformationResponseBody.contains ("var muteMe = \"on\";");
            }
            catch (WebApplicationException | ProcessingException e2)
            {
                throw transformHttpException (e2, endpoint);
            }
        }
        catch (ProcessingException e)
        {
            throw transformHttpException (e, endpoint);
        }

        return isMicrophoneMuted;
    }

    @Override
    public CallState getSystemDetails (Endpoint endpoint, Client client, HdxEndpointState state) throws ListenerServiceException.ExternalSystemException
    {
        CallState callState;

        Document responseDoc;
        try
        {
            responseDoc = endpointTargetFactory.forEndpoint (client, endpoint)
                    .path ("/system.xml")
                    .request ()
                    .get (Document.class);
        }
        catch (WebApplicationException | ProcessingException e)
        {
            throw transformHttpException (e, endpoint);
        }

        // A null document gives null instead of an empty CallState.
        if (responseDoc == null) return null;

        callState = new CallState ();

        // Only the first MODEL and SOFTWAREVERSION elements are read; when either is absent, that
        // field of the CallState is left unset.
        Element systemModel = (Element) responseDoc.getDocumentElement ()
                .getElementsByTagName ("MODEL")
                .item (0);
        Element softwareVersion = (Element) responseDoc.getDocumentElement ()
                .getElementsByTagName ("SOFTWAREVERSION")
                .item (0);
        if (systemModel != null && systemModel.getTextContent () != null)
        {
            callState.setSystemModelName (systemModel.getTextContent ());
        }
        if (softwareVersion != null && softwareVersion.getTextContent () != null)
        {
            callState.setSoftwareVersion (softwareVersion.getTextContent ());
        }

        return callState;
    }

    @Override
    public void setMicrophoneMuted (Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException
    {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient ())
        {
            Map<String, String> params = new HashMap<> ();
            // The same API command path as hang-up, carrying the near-end mute on or off text.
            params.put ("apicommand", shouldMute ? "mute near on" : "mute near off");

            sendCommand (client, endpoint, "/a_apicommand.cgi", params);
        }
        catch (WebApplicationException e)
        {
            throw transformHttpException (e, endpoint);
        }
    }

    @Override
    public boolean pushMeetings (Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,  boolean force)
            throws ListenerServiceException.ExternalSystemException
    {
        // Check  per Endpoint if we want to ever push to this endpoint
        boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode ();

        Response response = null;
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient ())
        {
            HdxCalendarConfig calendarConfig = new HdxCalendarConfig ();
            populateCalendarConfig (endpoint, calendarConfig, enableCalendarPush);

            // The calendar config is posted as the form fields, and the raw Response is kept so
            // its status can be checked.
            response = sendCommand (client, endpoint, "/a_calendaring.htm", calendarConfig, Response.class);

            // Only a 302 redirect counts as success; a 200 or any other status is wrapped and goes
            // through transformHttpException like an HTTP error.
            if (Response.Status.FOUND.getStatusCode () != response.getStatus ())
            {
                throw new WebApplicationException (response);
            }
            
        }
        catch (UnknownHostException e)
        {
            // Logged and not rethrown; false tells the caller that nothing was sent.
            LOGGER.error ("Unable to determine this machine's IP address; Polycom HDX calendar pushes won't work.");
            return false;
        }
        catch (WebApplicationException | ProcessingException e)
        {
            throw transformHttpException (e, endpoint);
        }
        finally
        {
            if (response != null)
            { //swallow exceptions; we don't want to shunt out the real ones
                try
                {
                    // Close errors are ignored so they cannot replace the exception being thrown
                    // from the try or catch blocks.
                    response.close ();
                }
                catch (Throwable e) { }
            }
        }

        // True once the settings were sent; the force flag and the meeting list are not used in
        // this method.
        return true;
    }

    /**
     * Send a command to the endpoint via the given client.
     * Returns the response object or entity.
     */
    private <T> T sendCommand (Client client, Endpoint endpoint, String path, Map<String, String> params, Class<T> responseType) throws ListenerServiceException.ExternalSystemException, WebApplicationException
    {
        // Every entry of the map becomes one url-encoded form field of the POST body.
        Entity<Form> form = Entity.form (new MultivaluedHashMap<> (params));
        Invocation.Builder request = endpointTargetFactory.forEndpoint (client, endpoint).path (path).request ();

        try
        {
            // A null or Response type returns the unread Response with no status check, and the
            // caller owns closing it; any other type is read from the body and throws
            // WebApplicationException on a non-2xx status.
            if (responseType == null || responseType == Response.class)
            {
                // Unchecked cast; it holds because T is Response in this branch, or the caller
                // passed null and assigns the result to a Response.
                return (T) request.post (form);
            }
            else
            {
                return request.post (form, responseType);
            }
        }
        catch (ProcessingException e)
        {
            // Connection and processing failures are converted here, so callers mostly see
            // WebApplicationException or the converted exception.
            throw transformHttpException (e, endpoint);
        }
    }

    /**
     * Send a command to the endpoint via the given client
     * if the response comes back as successful then also close
     * the response otherwise pass the response to a transformer.
     */
    private void sendCommand (Client client, Endpoint endpoint, String path, Map<String, String> params) throws ListenerServiceException.ExternalSystemException
    {

        Response response = null;

        try
        {
            // Passing null selects the raw-Response branch so the status can be checked here.
            response = sendCommand (client, endpoint, path, params, null);

            if (response.getStatusInfo ().getFamily () != Response.Status.Family.SUCCESSFUL)
            {
                // The exception is built from the response before the finally block closes it.
                throw transformHttpException (ExceptionConverter.forResponse (response), endpoint);
            }
        }
        finally
        {
            if (response != null)
            {
                // Runs on both success and failure; unlike the other close calls, an error thrown
                // by close here is not swallowed.
                response.close ();
            }

        }

    }

    @Override
    public ControlProtocol getControlProtocol ()
    {
        // Identifies this dispatcher as the one for the HDX HTTP control protocol.
        return ControlProtocol.POLYCOM_HTTP_HDX;
    }
}

/*
 * Controls Cisco IX endpoints over two channels. Dialling, hang-up and call state are shell
 * commands sent over a fresh SSH session per batch. Calendar push is a SOAP sendCalendarDisplay
 * request made through a pooled client. pushMeetings first checks call state over SSH and skips
 * the push during an active call unless forced. It then borrows a client for the endpoint's SOAP
 * URI, builds bookings, sends them with a base64 password header, and returns the client to the
 * pool whenever borrowing succeeded. Muting is always rejected.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.cisco;

import com.cisco.ts.cdm.soap.calendarservice.AuthenticationDocument;
import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument;
import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayResponseDocument;
import com.fasterxml.jackson.core.Base64Variants;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.List;

import javax.inject.Provider;

import org.joda.time.Seconds;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoIxSoapBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ShellSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;
import vc.bjn.catalyst.listenerservice.remote.soap.cisco.CiscoIxCalendarServiceClientPool;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Dispatcher for Cisco IX devices over SSH and SOAP
 */
@Component
@Profile("default")
public class CiscoIxSshSoapDispatcher extends AbstractDispatcher {

    /**
     * getSoapUri uses https only for this port; any other port uses plain http.
     */
    private static final Integer HTTPS_SOAP_PORT = 9501;

    private static final String SOAP_PATH = "/cgi-bin/tbcss/CalendarService";

    @Autowired
    private Provider<ShellSSHConnection> sshConnectionProvider;

    @Autowired
    private CiscoIxSoapBookingsFactory bookingsFactory;

    @Autowired
    private PasswordDecryptionService decrypter;

    @Autowired
    private CiscoIxCalendarServiceClientPool calendarServiceClientPool;

    /**
     * Defaults to 1500 seconds, which is 25 minutes. It is wrapped as Joda Seconds in the booking
     * options.
     */
    @Value("${dispatcher.cisco.ssh_soap.start_time_buffer:1500}")
    private int startBufferTime; //NB this is the number of *seconds*

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        // dialAndJoin passes the generated dial string as this argument, so the value is sent to
        // the shell verbatim.
        sendCommand(endpoint, "call start " + bridgeAddress);
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        sendCommand(endpoint, "call end");
    }

    @Override
    public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        CallState result = new CallState();
        // Opens its own SSH session, so pushMeetings pays an SSH round trip before any SOAP work
        // unless forced.
        String endpointResponse = sendCommand(endpoint, "call state");
        // Plain substring match on raw shell output, so empty or unexpected text reads as no call.
        // Mute and system-detail fields keep their CallState defaults.
        result.setCallActive(endpointResponse.contains("ANSWERED"));
        return result;
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemResponseException {
        // Always throws, regardless of shouldMute.
        throw new ListenerServiceException.ExternalSystemResponseException(
                "Cisco IX endpoints can't be muted from an API (they throw a permissions error). Make sure you check ControlProtocol.getDefaultCapabilities() before calling this.",
                null, endpoint, null, null);
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {

        // False means nothing was pushed. With force set, the SSH state query is skipped entirely.
        if (!force && getCallState(endpoint).isCallActive()) {
            return false;
        }

        //proxy that we'll borrow from the pool
        CalendarService calendarService = null;
        // Declared outside the try so the catch clauses can include the request XML.
        SendCalendarDisplayDocument request = null;

        CiscoBookingOptions bookingOptions = new CiscoBookingOptions(Seconds.seconds(startBufferTime));

        try {
            try {
                // Pool failures surface as an unchecked RuntimeException, not a listener-service
                // exception. The finally block returns nothing because calendarService is still
                // null.
                calendarService = calendarServiceClientPool.borrowObject(getSoapUri(endpoint));
            } catch (Exception e) {
                throw new RuntimeException("Failed to get Cisco IX SOAP client from pool while pushing calendars", e);
            }

            request = SendCalendarDisplayDocument.Factory.newInstance();
            request.setSendCalendarDisplay(bookingsFactory.createBookings(endpoint, dialStyle, meetings, bookingOptions));
            // Building the auth header may throw EncryptionException, which the catch below maps
            // to AuthenticationFailed.
            SendCalendarDisplayResponseDocument response = calendarService.sendCalendarDisplay(request, getSoapAuthHeader(endpoint));

            SendCalendarDisplayResponseDocument.SendCalendarDisplayResponse.Parameters responseParams = response.getSendCalendarDisplayResponse().getParameters();
            int responseCode = responseParams.getResponseCode();
            String responseMessage = responseParams.getResponseString();

            // Only response code 1 counts as success. Any other code raises with both request and
            // response XML attached.
            if (responseCode != 1) {
                throw new ListenerServiceException.ExternalSystemResponseException(
                        "Cisco IX returned non-1 responseCode for sendCalendarDisplay: " + responseMessage,
                        null, endpoint, request.xmlText(), response.xmlText());
            }
            return true;
        } catch (RemoteException e) {
            throw new ListenerServiceException.ExternalSystemResponseException(
                    "Failed to push calendars to Cisco IX", e, endpoint, request.xmlText(), null);
        } catch (EncryptionException e) {
            throw new ListenerServiceException.AuthenticationFailed(e, endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), null, null);
        } finally {
            // Runs on success and on every failure after a successful borrow, so the pool gets its
            // client back.
            if (calendarService != null) {
                //return the borrowed object
                calendarServiceClientPool.returnObject(calendarService);
            }
        }
    }

    /**
     * Creates a soap auth header for Cisco IX - a HandMade Document for a very simple header document
     * @param endpoint the endpoint
     * @return a built document for sending with the request headers
     */
    private AuthenticationDocument getSoapAuthHeader(Endpoint endpoint) throws EncryptionException {
        // The password is decrypted, its UTF-8 bytes are base64-encoded without line breaks, and
        // the result is sent. For example, "abc" becomes "YWJj".
        AuthenticationDocument authHeaders = AuthenticationDocument.Factory.newInstance();
        AuthenticationDocument.Authentication auth = authHeaders.addNewAuthentication();
        auth.setUserName(endpoint.getUsername());

        //base 64 encoded, without line feeds
        auth.setPassWord(Base64Variants.MIME_NO_LINEFEEDS
                .encode(
                        (decrypter.decryptPassword(endpoint)).getBytes(StandardCharsets.UTF_8)));

        return authHeaders;
    }

    /**
     * Returns the computed soap uri for the endpoint's xml calendar service
     * @param endpoint the endpoint
     * @return service location
     */
    private URI getSoapUri(Endpoint endpoint) {
        // Uses the endpoint's port, or the protocol default when none is stored.
        Integer port = endpoint.getPort();
        if (port == null) {
            port = ControlProtocol.CISCO_IX_SSH_SOAP.getDefaultControlPort();
        }
        String scheme = HTTPS_SOAP_PORT.equals(port) ? "https" : "http";

        try {
            // The multi-argument constructor quotes illegal characters, and the null query and
            // fragment are left out of the URI.
            return new URI(scheme, null, endpoint.getIpAddress(), port, SOAP_PATH, null, null);
        } catch (URISyntaxException e) {
            // A malformed host becomes an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private String sendCommand(Endpoint endpoint, String... commands) throws ListenerServiceException.ExternalSystemException {
        // Each call takes a new connection from the provider and closes it when the block ends.
        try (ShellSSHConnection sshConnection = sshConnectionProvider.get()) {

            // Works on a copy so forcing port 22 doesn't overwrite the caller's endpoint, whose
            // port may be the SOAP port.
            Endpoint sshEndpoint = new Endpoint();
            BeanUtils.copyProperties(endpoint, sshEndpoint);
            sshEndpoint.setPort(22); //always use default SSH port

            //the end of a response is delimited by the username followed by ':'
            sshConnection.setTerminator((endpoint.getUsername() + ":").getBytes(sshConnection.getCharacterSet()));

            //open ssh connection
            sshConnection.open(sshEndpoint);

            // The request slot carries the ssh target string, so the failure shows which host and
            // user were tried.
            if (!sshConnection.isConnected()) {
                throw new ListenerServiceException.ExternalSystemResponseException("SSH failed to connect!", null, endpoint, "ssh " + sshEndpoint.getUsername() + "@" + sshEndpoint.getIpAddress() + ":" + sshEndpoint.getPort(), null);
            }

            //send command and return result
            String lastResult = null;
            // Commands run in order on one session and only the last output is returned. With no
            // commands the result is null.
            for (String command : commands) {
                lastResult = sshConnection.call(command);
            }
            return lastResult;
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        // Identifies which control protocol this dispatcher serves.
        return ControlProtocol.CISCO_IX_SSH_SOAP;
    }
}

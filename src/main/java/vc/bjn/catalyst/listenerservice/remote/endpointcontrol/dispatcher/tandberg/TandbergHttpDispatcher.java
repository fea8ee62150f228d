/*
 * Controls a video endpoint over its HTTP XML API: dialing, hanging up, muting, reading call and
 * system state, and pushing scheduled meetings. Most operations either read a state snapshot built
 * by fetchEndpointState and let TandbergCommands interpret it, or ask TandbergCommands for XML
 * command documents and hand them to TandbergApiClient for sending. fetchEndpointState fills in
 * status and, when TandbergCommands asks for it, configuration. pushMeetings posts the bookings
 * and installs two macros. It then runs configureSipProxyIfNecessary, which compares the
 * endpoint's SIP configuration and registration status with its registration mode to decide
 * whether to point it at this service's SIP proxy, undo that setup, or leave it alone.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SipProxyMode;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.data.validation.EmailAddressPattern;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro.CiscoMacroInstaller;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro.Macros;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * Dispatches commands to a Tandberg Codec endpoint via the Tandberg/Cisco HTTP commands API
 */
@Component
@Profile("default")
public class TandbergHttpDispatcher extends AbstractHttpDispatcher<TandbergEndpointState> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

    /**
     * Suffix appended to the endpoint id to form the SIP username written during registration. A
     * configured username ending with it is read as proof that the endpoint was registered here
     * earlier.
     */
    private static final String SIP_USERNAME_DOMAIN_PART = "@endpoints.relay.example";

    @Autowired
    private TandbergCommands tandbergCommands;

    @Autowired
    private TandbergApiClient tandbergApiClient;

    @Autowired
    private CiscoBookingsDocumentFactory ciscoBookingsDocumentFactory;

    @Autowired
    private CiscoMacroInstaller macroInstaller;

    /**
     * Passed to the booking options as a number of seconds, so the default of 1500 means 25
     * minutes.
     */
    @Value("${dispatcher.tandberg.http.start_time_buffer:1500}")
    private int startBufferTime;

    /**
     * Host written as the first SIP proxy address on registration. When it is blank, which is the
     * default, the local host address is used instead.
     */
    @Value("${tcp.server.host:}")
    private String tcpServerHost;

    @Override
    public void dial(final Endpoint endpoint, final String bridgeAddress) throws ExternalSystemException {
        // One client is shared by the state fetch and the dial command, and it is closed when the
        // block exits.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            final TandbergEndpointState endpointState = fetchEndpointState(endpoint, client);
            // Dialing only happens when the fetched state shows no active call. An endpoint that
            // is already in a call is left untouched and no error is raised.
            if (!tandbergCommands.isCallActive(endpointState)) {
                LOGGER.trace("not in a call, dialing...");
                Document command = tandbergCommands.dial(bridgeAddress, endpoint.getSignalingProtocol(), endpointState);
                tandbergApiClient.sendCommand(client, endpoint, command);
            } else {
                LOGGER.trace("in a call, skipping...");
            }
        }
    }

    @Override
    public void hangUp(final Endpoint endpoint) throws ExternalSystemException {
        List<Document> commands = tandbergCommands.disconnect();
        // The disconnect commands are sent concurrently, so no order among them is kept.
        tandbergApiClient.sendCommandsParallel(endpoint, commands);
    }

    @Override
    public boolean isCallActive(final Endpoint endpoint, final Client client,
        final TandbergEndpointState endpointState) throws ExternalSystemException {
        // Answers from the already fetched state alone, with no further request to the endpoint.
        return tandbergCommands.isCallActive(endpointState);
    }

    @Override
    public String getCallActiveInfo(final Endpoint endpoint, final Client client,
        final TandbergEndpointState endpointState) {
        // The booking id read from the cached state serves as the active call information.
        return tandbergCommands.getBookingId(endpointState);
    }

    @Override
    public boolean isMicrophoneMuted(final Endpoint endpoint, final Client client,
        final TandbergEndpointState endpointState) throws ExternalSystemException {
        // Mute state comes from the snapshot, so it is only as fresh as the last
        // fetchEndpointState call.
        return tandbergCommands.isMicrophoneMuted(endpointState);
    }

    @Override
    public CallState getSystemDetails(final Endpoint endpoint, final Client client,
        final TandbergEndpointState endpointState) throws ExternalSystemException {
        return tandbergCommands.getSystemDetails(endpointState);
    }

    @Override
    public void setMicrophoneMuted(final Endpoint endpoint, final boolean shouldMute) throws ExternalSystemException {
        List<Document> commands = tandbergCommands.setMicrophoneMuted(shouldMute);
        // Mute commands go out one after another, in list order, over a single client.
        tandbergApiClient.sendCommandsSequential(endpoint, commands);
    }

    @Override
    public boolean pushMeetings(final Endpoint endpoint, final DialStyle dialStyle, final List<Meeting> meetings,
        final boolean force) throws ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            final TandbergEndpointState endpointState = fetchEndpointState(endpoint, client);
            // Unless forced, bookings are not replaced while a call is active. In that case the
            // method returns false without sending anything.
            if (force || !isCallActive(endpoint, client, endpointState)) {
                CiscoBookingOptions bookingOptions = new CiscoBookingOptions(Seconds.seconds(startBufferTime));
                Document bookings =
                    ciscoBookingsDocumentFactory.createBookings(endpoint, dialStyle, meetings, bookingOptions);
                LOGGER.info("Pushing {} meetings to {}.",
                    bookings.getDocumentElement().getChildNodes().getLength(), endpoint.getName());
                // The bookings document is posted to /bookingsputxml as text/xml with a fixed
                // User-Agent header. The response body is read as a string and discarded.
                endpointTargetFactory.forEndpoint(client, endpoint).path("/bookingsputxml").request()
                    .header("User-Agent", "Example Http User Agent (compatible; MSIE 5.5; Windows NT 5.0)")
                    .post(Entity.entity(bookings, MediaType.TEXT_XML_TYPE), String.class);
                // Macros are installed only after the bookings post succeeds. The SIP proxy check
                // runs last and uses the same snapshot that was fetched at the start.
                macroInstaller.installMacro(client, Macros.GHOST_DANCE, endpoint, endpointState, dialStyle);
                macroInstaller.installMacro(client, Macros.VIRGIN_MOON, endpoint, endpointState, dialStyle);
                configureSipProxyIfNecessary(endpoint, endpointState);
                return true;
            }
            return false;
        } catch (WebApplicationException | ProcessingException e) {
            // HTTP errors from the state fetch and the bookings post are turned into
            // ExternalSystemException. ExternalSystemException thrown by the other calls passes
            // through unchanged.
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Registers the endpoint to, or deregisters it from, this Listener Service's SIP proxy when its OBTP setup
     * requires SIP registration
     * @param endpoint The endpoint to check
     * @param endpointState The cached state of the endpoint
     * @throws ExternalSystemException if the commands could not be sent to the endpoint
     */
    void configureSipProxyIfNecessary(Endpoint endpoint, TandbergEndpointState endpointState)
        throws ExternalSystemException {
        // Commands are collected here and sent in one sequential batch at the end. If no branch
        // adds any, the list stays empty.
        List<Document> commands = new ArrayList<>();

        if (tandbergCommands.doesObtpRequireSipRegistration(endpointState)) {
            // Reads the endpoint's current SIP username from the cached configuration document.
            String sipUsername =
                XmlUtils.findNodesByXPath(endpointState.configuration, "/Configuration/SIP/Authentication/UserName",
                    true).get(0).getTextContent();
            // For example, a username of 42 followed by SIP_USERNAME_DOMAIN_PART counts as a
            // previous registration here. An empty username, or one with a different domain, does
            // not.
            boolean wasPreviouslyRegisteredToListenerService = sipUsername.endsWith(SIP_USERNAME_DOMAIN_PART);

            // A null mode undoes the earlier setup only when the username carries the suffix. A
            // null mode without the suffix, or any mode other than AUTO, adds no commands.
            if (wasPreviouslyRegisteredToListenerService && endpoint.getRegisterToSipProxy() == null) {
                // Endpoint was set up to use a Listener Service for SIP proxy services but is no longer. Undo the
                // configuration changes made previously.
                commands.add(tandbergCommands.setSipPassword("", endpointState));
                commands.add(tandbergCommands.setSipUsername("", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(1, "", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(2, "", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(3, "", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(4, "", endpointState));
                LOGGER.info(
                    "Deregistering endpoint {} ({}) from this Listener Service's SIP proxy because SIP Registration is disabled on the endpoint's configuration in Relay.",
                    endpoint.getName(), endpoint.getId());
            } else if (endpoint.getRegisterToSipProxy() == SipProxyMode.AUTO) {
                // Decided from the SIP mode and the registration status below. It stays false
                // whenever the SIP mode is not On.
                boolean shouldRegisterToListenerService;
                // SipProxyMode.AUTO is enabled - Examine the endpoint's configuration and capabilities to determine
                // what its SIP registration should be
                boolean isSipModeOn =
                    "On".equalsIgnoreCase(
                        XmlUtils
                            .findNodesByXPath(endpointState.configuration, "/Configuration/NetworkServices/SIP/Mode",
                                true).get(0).getTextContent());
                boolean shouldGenerateEndpointSipUri = false;

                if (isSipModeOn) {
                    String sipRegistrationStatus =
                        XmlUtils.findNodesByXPath(endpointState.status, "/Status/SIP/Registration/Status", true)
                            .get(0).getTextContent();
                    String registrationReason =
                        XmlUtils.findNodesByXPath(endpointState.status, "/Status/SIP/Registration/Reason", true)
                            .get(0).getTextContent();
                    String sipUri =
                        XmlUtils.findNodesByXPath(endpointState.configuration, "/Configuration/SIP/URI", true).get(0)
                            .getTextContent();

                    // The status text is lower-cased first, so Registered and registered take the
                    // same branch. shouldGenerateEndpointSipUri is only set in the inactive and
                    // failed branches.
                    switch (sipRegistrationStatus.toLowerCase()) {
                        case "inactive":
                            // The SIP registration is inactive. Check if a SIP URI currently exists, and generate one
                            // if it is empty or invalid
                            shouldRegisterToListenerService = true;
                            // For example, an empty SIP URI, or a registration reason of Empty URI
                            // in any letter case, makes a new URI be generated.
                            shouldGenerateEndpointSipUri =
                                !StringUtils.hasText(sipUri) || "URI not valid".equalsIgnoreCase(registrationReason)
                                    || "Empty URI".equalsIgnoreCase(registrationReason);
                            break;

                        case "failed":
                            // If the endpoint used to be registered to a Listener Service and the registration has
                            // failed then change its configuration again in case its previous configuration was changed
                            // for some external reason.
                            shouldRegisterToListenerService =
                                wasPreviouslyRegisteredToListenerService;
                            // On failure, a URI is generated only when none is configured.
                            shouldGenerateEndpointSipUri = !StringUtils.hasText(sipUri);
                            if (shouldRegisterToListenerService) {
                                LOGGER.info(
                                    "Endpoint {} ({}) was registered to a Listener Service SIP proxy, but the registration has failed. Setting new configuration.",
                                    endpoint.getName(), endpoint.getId());
                            } else {
                                LOGGER.info(
                                    "Endpoint {} ({}) was registered to a SIP proxy that wasn't a Listener Service, and the registration has failed. Not setting any configuration.",
                                    endpoint.getName(), endpoint.getId());
                            }
                            break;

                        case "registering":
                            // The endpoint is registering with the SIP proxy. Leave the current configuration alone
                            shouldRegisterToListenerService = false;
                            break;

                        case "registered":
                            // The endpoint is already registered. This Listener Service should not register
                            shouldRegisterToListenerService = false;
                            break;

                        case "deregister":
                            // The endpoint is in the process of unregistering itself. Wait for the state to change.
                            shouldRegisterToListenerService = false;
                            break;

                        default:
                            // Sensible default choice
                            shouldRegisterToListenerService = false;
                    }

                    // True when this service will register the endpoint now, or when the endpoint
                    // is already registered with a username carrying the suffix. Only then is the
                    // TlsVerify setting consulted.
                    boolean sipProxyWillBeListenerService =
                        shouldRegisterToListenerService
                            || (wasPreviouslyRegisteredToListenerService && "registered"
                                .equalsIgnoreCase(sipRegistrationStatus));
                    boolean isTlsVerifyOn =
                        "On".equalsIgnoreCase(
                            XmlUtils.findNodesByXPath(endpointState.configuration, "/Configuration/SIP/TlsVerify",
                                true).get(0).getTextContent());
                    // This only logs a warning. Registration goes ahead whatever TlsVerify says.
                    if (sipProxyWillBeListenerService && isTlsVerifyOn) {
                        LOGGER.warn(
                            "Registering endpoint {} ({}) to this Listener Service's SIP proxy, but the endpoint is configured to verify the TLS certificate of SIP resources, and this SIP server has a self-signed certificate. Calls will fail unless you disable TlsVerify (xConfiguration SIP TlsVerify: Off) or disable SIP registration for this endpoint in Relay.",
                            endpoint.getName(), endpoint.getId());
                    }
                } else {
                    // SIP is off. Do not change any SIP settings.
                    shouldRegisterToListenerService = false;
                }

                if (shouldRegisterToListenerService) {
                    // A host set in the property takes priority over the local address lookup.
                    String sleeperCellHostname =
                        StringUtils.hasText(tcpServerHost) ? tcpServerHost : LocalHostResolver.getHostAddress();
                    // Registration writes an empty password and a username of the endpoint id plus
                    // the suffix. It sets this host as proxy 1 and clears proxies 2 to 4.
                    commands.add(tandbergCommands.setSipPassword("", endpointState));
                    commands.add(tandbergCommands.setSipUsername(
                        endpoint.getId() + SIP_USERNAME_DOMAIN_PART, endpointState));
                    commands.add(tandbergCommands.setSipProxyAddress(1, sleeperCellHostname, endpointState));
                    commands.add(tandbergCommands.setSipProxyAddress(2, "", endpointState));
                    commands.add(tandbergCommands.setSipProxyAddress(3, "", endpointState));
                    commands.add(tandbergCommands.setSipProxyAddress(4, "", endpointState));
                    LOGGER.info("Registering endpoint {} ({}) to this Listener Service's SIP proxy", endpoint.getName(),
                        endpoint.getId());
                    if (shouldGenerateEndpointSipUri) {
                        // The endpoint's SIP URI is missing or invalid. Use the first candidate name that is a valid
                        // local part of a SIP URI, otherwise fall back to the endpoint's unique identifier in Relay.
                        List<String> sipUriCandidates = new ArrayList<>();
                        // Candidates are tried in this order: SIP display name, system unit name,
                        // H.323 alias ID, then the endpoint's stored name.
                        sipUriCandidates.add(XmlUtils
                            .findNodesByXPath(endpointState.configuration, "/Configuration/SIP/DisplayName", true)
                            .get(0).getTextContent());
                        sipUriCandidates.add(XmlUtils
                            .findNodesByXPath(endpointState.configuration, "/Configuration/SystemUnit/Name", true)
                            .get(0).getTextContent());
                        sipUriCandidates.add(XmlUtils.findNodesByXPath(endpointState.configuration,
                            "/Configuration/H323/H323Alias/ID", true).get(0).getTextContent());
                        sipUriCandidates.add(endpoint.getName());

                        // Stays null until a candidate passes both the non-empty check and the
                        // local-part pattern.
                        String sipUri = null;
                        for (String sipUriCandidate : sipUriCandidates) {
                            // Strips every non-word character, meaning anything but letters,
                            // digits and underscore, before validating. For example, Board Room-2
                            // becomes BoardRoom2.
                            sipUriCandidate = sipUriCandidate.replaceAll("\\W", "");
                            if (StringUtils.hasText(sipUriCandidate) && EmailAddressPattern.LOCAL_PART
                                .matcher(sipUriCandidate).matches()) {
                                sipUri = sipUriCandidate;
                                break;
                            }
                        }
                        // Reached when every candidate is empty after stripping or fails the
                        // local-part pattern.
                        if (sipUri == null) {
                            sipUri = endpoint.getId();
                        }
                        commands.add(tandbergCommands.setSipUri(sipUri, endpointState));
                        LOGGER.info(
                            "Endpoint {} is missing a required SIP URI while registering to SIP proxy, setting it to {}.",
                            endpoint.getName(), sipUri);
                    }
                }
            }
        }

        // The batch is sent even when the list is empty. The client in TxasClient returns at once
        // for an empty list, without opening a connection.
        tandbergApiClient.sendCommandsSequential(endpoint, commands);
    }

    @Override
    public TandbergEndpointState fetchEndpointState(final Endpoint endpoint, final Client client)
        throws ExternalSystemException {
        try {
            // A fresh snapshot is built on every call. Nothing is kept between calls by this
            // method.
            TandbergEndpointState endpointState = new TandbergEndpointState();
            try {
                endpointState.status = tandbergApiClient.fetchState(client, endpoint, "/Status");
            } catch (BadRequestException e) {
                // Some endpoints answer the /Status request with a truncated document that fails to parse. Fall back
                // to fetching the whole status with a plain HTTP GET of /status.xml.
                if (e.getCause() instanceof SAXParseException &&
                    "Premature end of file.".equals(e.getCause().getMessage())) {
                    // Only a parse failure with exactly this message takes this path, which GETs
                    // /status.xml and parses the body as a DOM document.
                    endpointState.status = endpointTargetFactory.forEndpoint(client, endpoint).path("/status.xml")
                        .request().get(Document.class);
                } else {
                    // Rethrown here and then converted to ExternalSystemException by the outer
                    // catch, because BadRequestException is a WebApplicationException.
                    throw e;
                }
            }

            // The check receives the state with status already filled in. When configuration is
            // not required, the field is left as constructed.
            if (tandbergCommands.doesEndpointStateRequireConfiguration(endpointState)) {
                endpointState.configuration = tandbergApiClient.fetchState(client, endpoint, "/Configuration");
            }

            return endpointState;
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        // Identifies the control protocol this dispatcher handles.
        return ControlProtocol.TANDBERG_HTTP;
    }
}

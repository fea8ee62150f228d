package vc.bjn.catalyst.listenerservice.remote.sip;

import com.google.common.collect.ImmutableMap;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.stack.ClientAuthType;
import gov.nist.javax.sip.stack.SIPTransactionStack;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Configures the NIST JAIN SIP reference implementation with TLS.
 *
 */
@Component
@Profile("default")
public class SipServerImpl implements SipServer, Closeable {

    /** Static logger for class */
    private static final Logger LOGGER = LoggerFactory.getLogger(SipServerImpl.class);

    /**
     * One listening point per transport; UDP and TCP share 5060, TLS uses 5061.
     */
    private static final Map<String, Integer> LISTENING_PROTOCOLS_AND_PORTS = ImmutableMap.of("UDP", 5060, "TCP", 5060,
            "TLS", 5061);

    private SipStackExt sipStack;

    private MessageFactory messageFactory;

    private HeaderFactory headerFactory;

    private AddressFactory addressFactory;

    /**
     * Enable TLS protocol v1.0?
     */
    @Value("${security.server.sip.TLSv1:false}")
    private boolean enableTLSv1;

    /**
     * Enable TLS protocol v1.1?
     */
    @Value("${security.server.sip.TLSv1.1:false}")
    private boolean enableTLSv1_1;

    /**
     * Creates the SIP stack and its factories and adds the listening points.
     *
     * @param sslContext
     *            JCE SSL Context. The context must be correctly initialized by the
     *            caller.
     */
    @Autowired
    public void start(final SSLContext sslContext) {

        final SipFactory sipFactory = getSipFactory();
        // Makes SipFactory load its implementation classes from the gov.nist package.
        sipFactory.setPathName("gov.nist");
        final Properties sipStackOptions = new NonStupidProperties();
        sipStackOptions.setProperty("javax.sip.STACK_NAME", SipStack.class.getName());

        sipStackOptions.setProperty("gov.nist.javax.sip.NETWORK_LAYER", TlsNetworkLayer.class.getName());

        // Passes the SSLContext object itself rather than a string, keyed by the network layer
        // class name.
        sipStackOptions.put(TlsNetworkLayer.class.getName() + ":sslContext", sslContext);

        final ArrayList<String> enabledProtocols = new ArrayList<>();
        // TLSv1.2 is always enabled; older versions are added only when their properties are true,
        // both defaulting to false.
        if (this.enableTLSv1) {
            enabledProtocols.add("TLSv1");
        }
        if (this.enableTLSv1_1) {
            enabledProtocols.add("TLSv1.1");
        }
        enabledProtocols.add("TLSv1.2");
        sipStackOptions.put("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", StringUtils.join(enabledProtocols, ","));

        try {
            // Factories are created only after the stack exists; any failure aborts startup
            // instead of leaving a half-built server.
            this.sipStack = (SipStackExt) sipFactory.createSipStack(sipStackOptions);
            this.messageFactory = sipFactory.createMessageFactory();
            this.headerFactory = sipFactory.createHeaderFactory();
            this.addressFactory = sipFactory.createAddressFactory();
        } catch (final PeerUnavailableException e) {
            throw new IllegalStateException("Failed to initialize SIP stack", e);
        }

        // Must follow stack creation because both calls act on the stack just built.
        setClientAuth(ClientAuthType.Disabled);
        // Uses the JVM default server socket factory's suites, not ones from the supplied
        // SSLContext.
        enableDefaultCipherSuites();

        // Listens on every IPv4 interface.
        final String allIpAddressesWildcard = "0.0.0.0";
        for (final Map.Entry<String, Integer> transportProtocolAndPort : SipServerImpl.LISTENING_PROTOCOLS_AND_PORTS
                .entrySet()) {
            addListeningPoint(transportProtocolAndPort.getKey(), transportProtocolAndPort.getValue(),
                    allIpAddressesWildcard);
        }
    }

    @Override
    public MessageFactory getMessageFactory() {
        return this.messageFactory;
    }

    @Override
    public HeaderFactory getHeaderFactory() {
        return this.headerFactory;
    }

    @Override
    public AddressFactory getAddressFactory() {
        return this.addressFactory;
    }

    /**
     * Sets the TLS client authentication mode of the SIP stack.
     *
     * @param clientAuth
     *            The new value of the TLS client authentication flag for the SIP
     *            stack.
     */
    protected void setClientAuth(final ClientAuthType clientAuth) {
        ((SIPTransactionStack) this.sipStack).setClientAuth(clientAuth);
    }

    /**
     * Enables the default cipher suites of the JVM's default SSL server socket
     * factory on the SIP stack.
     */
    protected void enableDefaultCipherSuites() {

        final String[] defaultCipherSuites = ((SSLServerSocketFactory) SSLServerSocketFactory.getDefault())
                .getDefaultCipherSuites();
        this.sipStack.setEnabledCipherSuites(defaultCipherSuites);
    }

    /**
     * Adds a listening point to the SIP stack, attaching it to the existing SIP
     * provider or creating one if none exists yet. On failure the transport
     * protocol is skipped and a warning is logged.
     *
     * @param transportProtocol
     *            The JAIN SIP supported transport protocol (all caps).
     * @param port
     *            The JAIN SIP server listening port.
     * @param localHostAddress
     *            The local address to listen on.
     */
    protected void addListeningPoint(final String transportProtocol, final Integer port,
            final String localHostAddress) {

        try {
            // Failures are logged and skipped, so startup continues with whatever transports could
            // bind.
            final ListeningPoint listeningPoint = this.sipStack.createListeningPoint(localHostAddress, port,
                    transportProtocol);

            final Iterator<SipProvider> sipProviders = this.sipStack.getSipProviders();
            // All listening points share the first provider so one registered listener sees every
            // transport.
            if (sipProviders.hasNext()) {
                final SipProvider sipProvider = sipProviders.next();
                sipProvider.addListeningPoint(listeningPoint);
            } else {
                this.sipStack.createSipProvider(listeningPoint);
            }
            SipServerImpl.LOGGER.info("SIP redirection server listening on {}:{} {}", localHostAddress, port,
                    transportProtocol);
        } catch (SipException | InvalidArgumentException e) {
            SipServerImpl.LOGGER.warn(
                    "Failed to add listening point to SIP redirect server for transport protocol "
                            + transportProtocol + " on port " + port
                            + ", skipping transport protocol. Avaya Scopia endpoints configured to dial with SIP over "
                            + transportProtocol
                            + " will be unable to join scheduled meetings from the built-in calendar.",
                            e);
        }
    }

    @Override
    public void registerListener(final SipListener listener) throws TooManyListenersException {
        // Only the first provider gets the listener, matching how listening points are attached.
        final Iterator<SipProvider> sipProviders = this.sipStack.getSipProviders();
        if (sipProviders.hasNext()) {
            final SipProvider sipProvider = sipProviders.next();
            sipProvider.addSipListener(listener);
        } else {
            // Happens when no transport could bind, since a provider exists only after a
            // successful listening point.
            SipServerImpl.LOGGER.warn(
                    "No SIP Providers in the SIP Stack, possibly because the server is not listening on any ports. Not registering SIP Listener, and incoming SIP messages will be ignored.");
        }
    }

    @Override
    public void close() {
        // Stack is null if start never ran or close was already called, so close can be called
        // repeatedly.
        if (this.sipStack != null) {
            this.sipStack.stop();
        }
        this.sipStack = null;
        this.messageFactory = null;
        this.headerFactory = null;
        this.addressFactory = null;
    }

    /** Factory method for the JAIN SIP factory. */
    protected SipFactory getSipFactory() {
        // Overridable so tests can supply their own factory.
        return SipFactory.getInstance();
    }

}

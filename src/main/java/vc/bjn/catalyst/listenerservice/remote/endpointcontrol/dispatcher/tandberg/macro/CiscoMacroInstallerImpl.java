package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.VersionComparator;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergApiClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommands;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;
import vc.bjn.catalyst.listenerservice.remote.http.security.CertificateUtilities;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * Handles installing and uninstalling macros on a Cisco endpoint.
 * <p>
 * Generates macro configuration, downloads macro scripts, and then uploads them to the endpoint.
 */
@Component
@Profile("default")
public class CiscoMacroInstallerImpl implements CiscoMacroInstaller {
    private static final Logger LOGGER = LoggerFactory.getLogger(CiscoMacroInstallerImpl.class);

    /**
     * Compares the installed and downloaded macro version strings, so an update only rewrites the
     * script when the installed version sorts lower.
     */
    private static final VersionComparator VERSION_COMPARATOR = new VersionComparator();
    /**
     * First element of the serialized configuration array; the macro script reads the remaining
     * positions according to this number, so changing the layout means changing this value.
     */
    private static final int CONFIGURATION_VERSION = 1;

    /**
     * Matches each character with special meaning in a regular expression, so a hostname can be
     * escaped into a literal pattern for the endpoint's HttpClient allowed-hostname list.
     */
    private static final Pattern REGEX_SPECIAL_CHARACTERS = Pattern.compile("[-/\\^$*+?.()|[\\\\]{}]");

    /**
     * Also the value that serializeConfiguration shortens to "Z"; when api.uri is unset, the
     * injected root equals this and the configuration carries only the letter.
     */
    private static final String DEFAULT_API_ROOT = "https://relay.videoservice.example/api/";
    /**
     * Loaded from the classpath as DER bytes; its SHA-1 fingerprint is compared with the
     * endpoint's trusted CA list before the certificate is added.
     */
    private static final String STORM_TLS_ROOT_CA_DER_FILENAME = "DigiCertHighAssuranceEVRootCA.crt";

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private TandbergApiClient tandbergApiClient;

    @Autowired
    private TandbergCommands tandbergCommands;

    @Autowired
    private CiscoMacroLoader macroLoader;

    @Autowired
    private CertificateUtilities certificateUtilities;

    @Value("${api.uri:" + DEFAULT_API_ROOT + "}")
    private URI stormApiRoot;

    /**
     * Installs the given Macro and its configuration onto the given {@link Endpoint}, as necessary. Returns without any
     * action if the macro is already up-to-date.
     *
     * @param httpClient
     *         an already-authorized HTTP client that can make requests to the endpoint's Tandberg API
     * @param macro
     *         the Macro to install, enable, and configure
     * @param endpoint
     *         the Endpoint to install the macro onto
     * @param endpointState
     *         the current state of the given Endpoint
     * @param dialStyle
     *         the endpoint model-specific dial style to use when building dial strings
     */
    @Override
    public void installMacro(
            Client httpClient,
            Macro macro,
            Endpoint endpoint,
            TandbergEndpointState endpointState,
            DialStyle dialStyle
    ) throws ListenerServiceException.ExternalSystemException {
        // Bundles the client, endpoint and state so every helper below sends commands to the same
        // endpoint session.
        InstallationTarget target = new InstallationTarget(httpClient, endpoint, endpointState);

        // Nothing happens if the macro functionality is turned off.
        if (!isMacroRuntimeEnabled(target)) {
            LOGGER.info(
                    "Macro runtime has not been enabled on endpoint {}, so not installing macro. Set 'xconfiguration "
                            + "Macros Mode: On' to install macros on Cisco Endpoints. Macros may also be unavailable "
                            + "because the endpoint software is older than CE9.2.1, or because the endpoint model does "
                            + "not support macros (e.g. SX10).",
                    endpoint.getName()
            );
            return;
        }

        // If the macro has not been enabled for this endpoint, remove it.
        boolean isMacroEnabled = macro.getIsMacroEnabledPredicate().isMacroEnabledOnEndpoint(endpoint);
        // Uninstalling here means turning the macro off for an endpoint also removes any copy
        // installed earlier, rather than leaving it running.
        if (!isMacroEnabled) {
            LOGGER.info(
                    "{} macro has not been enabled on endpoint {}. If this macro has already been installed on this "
                            + "Endpoint, it will be removed. The macro can be enabled from the Admin UI website.",
                    macro.getTitle(),
                    endpoint.getName()
            );
            uninstallMacro(httpClient, macro, endpoint, endpointState);
            return;
        }

        // If the macro is installed but has been manually deactivated, don't re-enable it.
        ConfigurableMacro existingMacro = findExistingInstalledMacro(target, macro);
        // A macro that is present but inactive is left as it is, so a manual deactivation on the
        // endpoint survives later installs; only a missing or active macro goes on to install or
        // update.
        if (existingMacro != null && !existingMacro.isActive()) {
            LOGGER.info(
                    macro.getTitle() + " macro has been manually deactivated on endpoint {}. The Listener Service "
                            + "interprets this as you want to use other macros, but don't want to use the "
                            + macro.getTitle() + ", so not installing this macro.",
                    endpoint.getName()
            );
            return;
        }

        // Some macros require the HTTP client. If it's necessary, but not available, don't install the macro.
        if (macro.isHttpClientRequired()) {
            // Runs before the download, so an endpoint that cannot make HTTP requests never
            // receives a macro that would fail at runtime. This call may also enable HttpClient,
            // add a hostname and install a CA on the endpoint.
            boolean isHttpClientAvailable = configureEndpointHttpClient(target);
            if (!isHttpClientAvailable) {
                LOGGER.warn(
                        "HttpClient is not available on endpoint {}, possibly because the endpoint software is older "
                                + "than CE9.6.1. {} macro requires HttpClient, and won't work without it, so not "
                                + "installing macro.",
                        endpoint.getName(),
                        macro.getTitle()
                );
                return;
            }
        }

        // Otherwise, install or update the macro.
        DownloadedMacro macroDownloadedFromStorm;
        try {
            // Served from the loader's cache while it is fresh, so repeated installs across
            // endpoints do not each download the script.
            macroDownloadedFromStorm = this.macroLoader.getMacro(macro.getFilename());
        } catch (WebApplicationException | ProcessingException | GeneratedStormClientException e) {
            LOGGER.error("Failed to download macro script from Storm, not installing {} on {}", macro.getTitle(), endpoint.getName(), e);

            // There's no use in trying to set up a macro whose script couldn't be downloaded.
            return;
        }

        ConfigurableMacro macroToInstall = new ConfigurableMacro(macro);
        macroToInstall.setActive(true);
        macroToInstall.setVersion(macroDownloadedFromStorm.getVersion());
        // Configuration is rebuilt on every call from the endpoint's current address style, dial
        // style and API root.
        macroToInstall.setConfiguration(serializeConfiguration(endpoint.getAddressStyle(), dialStyle, stormApiRoot));
        macroToInstall.setScript(macroDownloadedFromStorm.getScript());

        if (existingMacro == null) {
            // If the macro is not already installed, add it.
            LOGGER.info("{} is not already installed on {}, installing now.", macro.getTitle(), endpoint.getName());
            addNewMacro(target, macroToInstall);
        } else {
            // If it is already installed, but not up-to-date, update it.
            LOGGER.info(
                    "{} is already installed on {}, ensuring macro configuration is up-to-date.",
                    macro.getTitle(),
                    endpoint.getName()
            );
            // updateExistingMacro rewrites the script only when the downloaded version is newer; a
            // name change alone is applied without restarting the runtime.
            updateExistingMacro(target, existingMacro, macroToInstall);
        }
    }

    @Override
    public void uninstallMacro(
        Client httpClient,
        Macro macro,
        Endpoint endpoint,
        TandbergEndpointState endpointState
    ) throws ListenerServiceException.ExternalSystemException {
        InstallationTarget target = new InstallationTarget(httpClient, endpoint, endpointState);

        // Removal is driven by the name found on the endpoint, so a copy installed under an older
        // name is still removed. When nothing is found, no command is sent and the runtime is not
        // restarted.
        ConfigurableMacro existingMacro = findExistingInstalledMacro(target, macro);
        if (existingMacro != null) {
            this.tandbergApiClient.sendCommand(
                httpClient,
                endpoint,
                this.tandbergCommands.removeMacro(existingMacro.getName(), endpointState)
            );

            // Restart the macro runtime so the removal takes effect.
            this.tandbergApiClient.sendCommand(
                target.client,
                target.endpoint,
                this.tandbergCommands.restartMacroRuntime(target.endpointState)
            );
        }
    }

    /**
     * Searches for whether the given {@link Macro} is already installed on the given endpoint. Returns its details if
     * it is installed, or {@code null} if it's not installed.
     * <p>
     * An installed macro is recognized by its name starting with the macro title followed by " - ".
     *
     * @param target
     *         the Endpoint to look on
     * @param macro
     *         the Macro to find
     * @return the Macro details if it is installed, or {@code null} if it's not installed
     */
    public ConfigurableMacro findExistingInstalledMacro(
        InstallationTarget target,
        Macro macro
    ) throws ListenerServiceException.ExternalSystemException {
        Document existingMacros = this.tandbergApiClient.sendCommand(
                target.client,
                target.endpoint,
                this.tandbergCommands.listMacros(target.endpointState)
        );

        // The title is placed inside a double-quoted XPath string literal without escaping, so a
        // title containing a double quote would break this expression. Only the first match is
        // used when several macros share the prefix.
        List<Node> macroNodes = XmlUtils.findNodesByXPath(
                existingMacros,
                "/Command/MacroGetResult/Macro[starts-with(Name, \"" + macro.getTitle() + " - \")]",
                false
        );

        if (!macroNodes.isEmpty()) {
            Element macroEl = (Element) macroNodes.get(0);
            ConfigurableMacro existingMacro = new ConfigurableMacro();
            // Only the exact text "True" counts as active; any other value, including a different
            // case, is read as inactive.
            existingMacro.setActive("True".equals(macroEl.getElementsByTagName("Active").item(0).getTextContent()));
            existingMacro.setName(macroEl.getElementsByTagName("Name").item(0).getTextContent());
            return existingMacro;
        }

        return null;
    }

    /**
     * Determines whether the Macro service is available on the endpoint. This depends on the Macro Runtime setting of
     * the endpoint: if it's off, macros are not loaded or running.
     *
     * @param target
     *         contains information about the endpoint and its client that will be used to install macros onto it
     * @return {@code true} if macros can be installed. {@code false} if macros are not or cannot be enabled
     */
    public boolean isMacroRuntimeEnabled(InstallationTarget target) {
        Document macroModeResponse = tandbergApiClient.fetchState(target.client, target.endpoint, "/Configuration/Macros/Mode");
        // The result is false both when Mode has another value and when the node is missing, which
        // covers endpoints whose software has no macro support.
        return !XmlUtils.findNodesByXPath(macroModeResponse, "/Configuration/Macros/Mode[text() = 'On']", false).isEmpty();
    }

    /**
     * Configures the endpoint HTTP client, as necessary. These configuration steps are necessary if Macros are going to
     * make HTTP requests, but the given {@code target} endpoint is not set up to do so yet.
     *
     * @param target
     *         contains information about the endpoint and its client that will be used to install macros onto it
     * @return {@code true} if the required HTTP client configuration steps succeeded. {@code false} if the endpoint does
     * not have an HTTP client available.
     */
    public boolean configureEndpointHttpClient(InstallationTarget target) throws ListenerServiceException.ExternalSystemException {
        try {
            // If hostname patterns whitelist is empty, all hostnames are allowed.
            Document allowedHostnamesResponse = enableHttpClientAndGetAllowedHostnames(target);
            // The hostname step comes before the CA step; if HttpClient is unavailable, the
            // exception skips both and the method reports false instead of failing the install.
            addAllowedHostnamesIfNecessary(target, allowedHostnamesResponse);
            return installTrustedRootCertificateAuthority(target);
        } catch (HttpClientUnavailableException e) {
            return false;
        }
    }

    /**
     * Enables the endpoint HTTP client, as necessary, checks whether it's available, and retrieves its existing list of
     * whitelisted hostnames, if there is one.
     *
     * @param target
     *         contains information about the endpoint and its client that will be used to install macros onto it
     * @return the response to the allowed hostnames request, which contains all whitelisted hostnames or an error
     * @throws HttpClientUnavailableException
     *         if the endpoint does not have an HTTP client, as with endpoints running versions of CE older than 9.6.1.
     */
    private Document enableHttpClientAndGetAllowedHostnames(
            InstallationTarget target
    ) throws ListenerServiceException.ExternalSystemException, HttpClientUnavailableException {
        // Endpoints without HttpClient answer with an empty command root.
        Document getAllowedHostnamesRequest = tandbergCommands.getHttpClientAllowedHostnames(target.endpointState);
        Document allowedHostnamesResponse = this.tandbergApiClient.sendCommand(
                target.client,
                target.endpoint,
                getAllowedHostnamesRequest
        );
        // An empty root element is how an endpoint without HttpClient answers, which is different
        // from the Error result of a disabled HttpClient handled below.
        if (!allowedHostnamesResponse.getDocumentElement().hasChildNodes()) {
            LOGGER.info(
                    "Endpoint {} does not have HttpClient, so not installing macro. HttpClient is only present in "
                            + "CE \u2265 9.6.1.",
                    target.endpoint.getName()
            );
            throw new HttpClientUnavailableException();
        }

        // An Error status with the reason 'Http use disabled' means the HttpClient is disabled.
        if (!XmlUtils.findNodesByXPath(
                allowedHostnamesResponse,
                "/Command/HostnameListResult[@status = 'Error']/Reason[text() = 'Http use disabled']",
                false
        ).isEmpty()) {
            LOGGER.info(
                    "Endpoint {} has its HttpClient disabled, enabling it so the macro can make HTTP requests.",
                    target.endpoint.getName()
            );
            this.tandbergApiClient.sendCommand(
                    target.client,
                    target.endpoint,
                    this.tandbergCommands.setHttpClientEnabled(true, target.endpointState)
            );
            // Fetch the allowed hostnames again now that HttpClient is enabled.
            allowedHostnamesResponse = this.tandbergApiClient.sendCommand(
                    target.client,
                    target.endpoint,
                    getAllowedHostnamesRequest
            );
        }

        return allowedHostnamesResponse;
    }

    private void addAllowedHostnamesIfNecessary(InstallationTarget target, Document allowedHostnamesResponse) throws ListenerServiceException.ExternalSystemException {
        boolean shouldAllowStormHostname = false;
        String hostnameToAllow = this.stormApiRoot.getHost();

        // If the whitelist is empty, then all hostnames are allowed.
        List<Node> allowedHostnames = XmlUtils.findNodesByXPath(
                allowedHostnamesResponse,
                "/Command/HostnameListResult/HostName/Expression/text()",
                false
        );

        // The stored entries are regular expressions, so the host is escaped before the comparison
        // and before it is added. For example, relay.videoservice.example becomes
        // relay\.videoservice\.example.
        String allowedHostnameExpression = escapeRegExPattern(hostnameToAllow);
        if (!allowedHostnames.isEmpty()) {
            // If the whitelist contains at least one hostname/pattern, then the whitelist is enforced. However, make sure
            // our API host isn't already in there.
            shouldAllowStormHostname = true;
            for (Node allowedHostnameNode : allowedHostnames) {
                // This is an exact string match against the escaped host; a broader pattern that
                // would already match the host is not detected, so the host is added anyway.
                if (allowedHostnameNode.getTextContent().equals(allowedHostnameExpression)) {
                    LOGGER.debug(
                            "The desired hostname {} is already allowed on {}, there is no need to allow it again.",
                            hostnameToAllow,
                            target.endpoint.getName()
                    );

                    shouldAllowStormHostname = false;
                    break;
                }
            }
        } else {
            LOGGER.debug(
                    "All hostnames are allowed for HttpClient requests from {} because the whitelist is empty, not "
                            + "whitelisting Storm.",
                    target.endpoint.getName()
            );
        }

        if (shouldAllowStormHostname) {
            LOGGER.info(
                    "Adding Storm hostname pattern \"{}\" to HttpClient whitelist on endpoint {} because the "
                            + "whitelist was non-empty and therefore being enforced.",
                    allowedHostnameExpression,
                    target.endpoint.getName()
            );
            this.tandbergApiClient.sendCommand(
                    target.client,
                    target.endpoint,
                    this.tandbergCommands.addHttpClientAllowedHostname(allowedHostnameExpression, target.endpointState)
            );
        }
    }

    private boolean installTrustedRootCertificateAuthority(
        InstallationTarget target
    ) throws ListenerServiceException.ExternalSystemException {
        Document trustedRootCertificateAuthorities = tandbergApiClient.sendCommand(
            target.client,
            target.endpoint,
            tandbergCommands.listTrustedRootCertificateAuthorities(target.endpointState)
        );
        try {
            byte[] rootAuthorityBytes = Resources.toByteArray(Resources.getResource(STORM_TLS_ROOT_CA_DER_FILENAME));
            byte[] rootAuthorityFingerprintSha1Bytes = certificateUtilities.calculateCertificateFingerprint(rootAuthorityBytes);
            // Lowercase hex without separators, the form this code compares against the endpoint's
            // Fingerprint field.
            String rootAuthorityFingerprintSha1String = BaseEncoding.base16().lowerCase().encode(rootAuthorityFingerprintSha1Bytes);

            X509Certificate rootAuthorityCertificate = certificateUtilities.readCertificate(rootAuthorityBytes);

            // Search the endpoint's list of trusted root CAs for the root certificate authority used to sign Storm's
            // server certificates. If it doesn't have it, install it so that HTTP clients will trust it.
            if (XmlUtils.findNodesByXPath(
                    trustedRootCertificateAuthorities,
                    "/Command/CAShowResult/Details[Fingerprint = '" + rootAuthorityFingerprintSha1String + "']",
                    false
            ).isEmpty()) {
                String rootAuthorityCertificatePem = certificateUtilities.convertCertificateToPem(rootAuthorityCertificate);
                LOGGER.info(
                        "Adding root certificate authority of Storm servers' certificate chains to trusted CA list on "
                                + "endpoint {}, since this list is empty by default.",
                        target.endpoint.getName()
                );
                Document response = tandbergApiClient.sendCommand(
                        target.client,
                        target.endpoint,
                        tandbergCommands.addTrustedRootCertificateAuthority(rootAuthorityCertificatePem, target.endpointState)
                );
                List<Node> errorReasons = XmlUtils.findNodesByXPath(response, "/Command/CAAddResult[@status='Error']/Reason", false);
                // Only an explicit Error status counts as failure; a response without CAAddResult
                // is treated as success.
                if (!errorReasons.isEmpty()) {
                    LOGGER.error(
                            "Failed to install root CA certificate on endpoint {} due to error \"{}\". This means the "
                                    + "endpoint would fail to make TLS connections to Storm with the error message \"SSL "
                                    + "peer certificate or SSH remote key was not OK\"",
                            target.endpoint.getName(),
                            errorReasons.get(0).getTextContent()
                    );
                    return false;
                }
            }

            return true;
        } catch (IOException | CertificateException e) {
            LOGGER.error(
                    "Failed to read root CA certificate from DER file {} in listenerservice.jar while adding Storm TLS "
                            + "server's trusted CA to endpoint {}, which would fail to make TLS connections to Storm "
                            + "with the error message \"SSL peer certificate or SSH remote key was not OK\"",
                    STORM_TLS_ROOT_CA_DER_FILENAME,
                    target.endpoint.getName(),
                    e
            );
            return false;
        }
    }

    /**
     * Adds the given macro to the given endpoint. Overwrites any previous existing scripts.
     *
     * @param target
     *         contains information about the endpoint and its client that will be used to install macros onto it
     * @param newMacro
     *         the macro to add and set up
     */
    public void addNewMacro(InstallationTarget target, ConfigurableMacro newMacro) throws ListenerServiceException.ExternalSystemException {
        // The order is script, then activation, then runtime restart, so the runtime loads the new
        // script in its active state.
        this.tandbergApiClient.sendCommand(
            target.client,
            target.endpoint,
            this.tandbergCommands.createOrUpdateMacroScript(newMacro.getName(), newMacro.getScript(), target.endpointState)
        );

        this.tandbergApiClient.sendCommand(
            target.client,
            target.endpoint,
            this.tandbergCommands.setMacroActive(newMacro.getName(), true, target.endpointState)
        );

        // Restart the macro runtime so the new macro is loaded.
        this.tandbergApiClient.sendCommand(
            target.client,
            target.endpoint,
            this.tandbergCommands.restartMacroRuntime(target.endpointState)
        );

        LOGGER.info("{} installed and activated on {}.", newMacro.getTitle(), target.endpoint.getName());
    }

    /**
     * Renames the installed macro and replaces its script, as necessary.
     *
     * @param target
     *         contains information about the endpoint and its client that will be used to install macros onto it
     * @param existingMacro
     *         the currently-installed version of the macro
     * @param newMacro
     *         the macro version to replace the installed version with, if the installed version is older
     */
    public void updateExistingMacro(
            InstallationTarget target,
            ConfigurableMacro existingMacro,
            ConfigurableMacro newMacro
    ) throws ListenerServiceException.ExternalSystemException {
        boolean macroNameChanged = !StringUtils.equals(existingMacro.getName(), newMacro.getName());

        if (macroNameChanged) {
            // Renaming happens before the script update so the update below writes to the macro
            // under its new name.
            this.tandbergApiClient.sendCommand(
                    target.client,
                    target.endpoint,
                    this.tandbergCommands.setMacroName(existingMacro.getName(), newMacro.getName(), target.endpointState)
            );
        }

        // Equal versions do nothing, and so does an installed version newer than the download. The
        // configuration is part of the script, so a changed configuration alone is not pushed.
        int versionComparison = VERSION_COMPARATOR.compare(existingMacro.getVersion(), newMacro.getVersion());
        if (versionComparison < 0) {
            LOGGER.info(
                    "Macro script is out-of-date on {}, upgrading from {} to {} and restarting runtime",
                    target.endpoint.getName(),
                    existingMacro.getVersion(),
                    newMacro.getVersion()
            );
            this.tandbergApiClient.sendCommand(
                    target.client,
                    target.endpoint,
                    this.tandbergCommands.createOrUpdateMacroScript(newMacro.getName(), newMacro.getScript(), target.endpointState)
            );
            this.tandbergApiClient.sendCommand(
                    target.client,
                    target.endpoint,
                    this.tandbergCommands.restartMacroRuntime(target.endpointState)
            );
        } else {
            LOGGER.debug(
                    "Macro script is already up-to-date on {}, not upgrading from {} and not restarting runtime.",
                    target.endpoint.getName(),
                    existingMacro.getVersion()
            );
        }
    }

    /**
     * Serializes the dynamic configuration for the Macro script as JSON. Configuration is a JSON array containing:
     * <ol>
     * <li>Version of the configuration format</li>
     * <li>Address style: "I" for IP address, "H" for hostname</li>
     * <li>Dial string format with passcode if there is one</li>
     * <li>Dial string format without passcode</li>
     * <li>API root: "Z" for the default, otherwise the full URI</li>
     * </ol>
     *
     * @param dialStyle
     *         the Dial Style the ListenerService will use to build dial strings that will be sent to the endpoint to
     *         dial
     * @return the serialized configuration
     */
    protected String serializeConfiguration(AddressStyle addressStyle, DialStyle dialStyle, URI apiRoot) {
        List<Object> configurationData = new ArrayList<>();
        configurationData.add(CONFIGURATION_VERSION);

        // Any address style other than IP_ADDRESS, including null, is encoded as "H".
        configurationData.add((addressStyle == AddressStyle.IP_ADDRESS) ? "I" : "H");
        configurationData.add(compressDialStyleFormat(dialStyle.getFormatWithPasscode()));
        configurationData.add(compressDialStyleFormat(dialStyle.getFormatWithoutPasscode()));
        // Example: with the default root this yields [1,"I","A","a","Z"] when the dial style is
        // the built-in ANNEX_O pair.
        configurationData.add(URI.create(DEFAULT_API_ROOT).equals(apiRoot) ? "Z" : apiRoot.toString());

        try {
            return objectMapper.writeValueAsString(configurationData);
        } catch (JsonProcessingException e) {
            // This really should not ever happen since we control the data being serialized.
            throw new RuntimeException(e);
        }
    }

    /**
     * Compresses the parts of the dial string format that contain the words "{meetingid}", "{passcode}", and "{host}",
     * and replaces the built-in dial style formats with single letters, to reduce the size of the configuration.
     *
     * @param dialStyleFormat
     *         the un-compressed dial style format
     * @return the partially-compressed dial style format
     */
    private static String compressDialStyleFormat(String dialStyleFormat) {
        // Whole-format matches are checked first, so a built-in format becomes a single letter and
        // never reaches the placeholder shortening. Upper case stands for the format with a
        // passcode, lower case for the one without.
        if (dialStyleFormat.equals(BuiltInDialStyles.ANNEX_O.dialStyle.getFormatWithPasscode())) {
            return "A";
        } else if (dialStyleFormat.equals(BuiltInDialStyles.ANNEX_O.dialStyle.getFormatWithoutPasscode())) {
            return "a";
        } else if (dialStyleFormat.equals(BuiltInDialStyles.IP_PLUS.dialStyle.getFormatWithPasscode())) {
            return "I";
        } else if (dialStyleFormat.equals(BuiltInDialStyles.IP_PLUS.dialStyle.getFormatWithoutPasscode())) {
            return "i";
        }

        // Example: "{meetingid}.{passcode}@{host}" becomes "{m}.{p}@{h}".
        return dialStyleFormat
                .replaceAll("\\{meetingid\\}", "{m}")
                .replaceAll("\\{passcode\\}", "{p}")
                .replaceAll("\\{host\\}", "{h}");
    }

    private static final String escapeRegExPattern(String pattern) {
        // Prefixes each matched character with a backslash, for example "a.b" becomes "a\.b".
        return REGEX_SPECIAL_CHARACTERS.matcher(pattern).replaceAll("\\\\$0");
    }

}

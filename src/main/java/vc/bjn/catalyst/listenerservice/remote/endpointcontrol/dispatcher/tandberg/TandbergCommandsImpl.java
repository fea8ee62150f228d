/*
 * Implements the Tandberg command contract by handing each operation to a firmware-specific CUIL
 * object. Commands and queries that take an endpoint state pick the CUIL from that endpoint's
 * status document through the inherited helper. The helper tries RoomOS, CE, TC_TE and F in that
 * order and throws UnsupportedOperationException when none matches. The two commands with no
 * endpoint state, disconnect and microphone mute, are built for every CUIL and returned as a
 * de-duplicated list. Queries take an XPath expression from the chosen CUIL and run it against the
 * status or configuration document held in TandbergEndpointState, with no caching between calls.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CUIL;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * Default implementation of the TandbergCommands contract.
 */
@Component
@Profile("default")
public class TandbergCommandsImpl extends TandbergCommandsHelper implements TandbergCommands {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Document> disconnect() {
        // Without an endpoint state no firmware can be chosen, so a disconnect is built for each
        // of the four CUIL implementations in list order. Null builders and builders equal to one
        // already kept are skipped, so the list can hold fewer than four documents, or none at
        // all.
        return buildAllVersionsOfCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        // A null return here means this firmware has no such command, and it
                        // simply contributes no document.
                        return cuilImpl.disconnect();
                    }
                }
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document dial(final String address, final SignalingProtocol signalingProtocol, TandbergEndpointState endpointState) {
        // Choosing the CUIL reads endpointState.status. An unrecognised firmware raises
        // UnsupportedOperationException rather than returning null, so null only means the chosen
        // CUIL gave no dial builder.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        // address and signalingProtocol are final so this anonymous callback can
                        // capture them.
                        return cuilImpl.dial(address, signalingProtocol);
                    }
                },
                endpointState
        );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Document> setMicrophoneMuted(final boolean shouldMute) {
        // As with disconnect, the result holds one document per distinct builder across all
        // firmware variants, and the caller gets every variant rather than one chosen for a
        // device.
        return buildAllVersionsOfCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.setMicrophoneMuted(shouldMute);
                    }
                }
        );
    }

    @Override
    public boolean isCallActive(TandbergEndpointState endpointState) {
        // A call counts as active when the expression matches at least one node in the status
        // document. If nothing matches, for example when the status has no call entries, the
        // result is false.
        String xpathQuery = getCUILImplementation(endpointState).isCallActive();

        return !XmlUtils.findNodesByXPath(endpointState.status, xpathQuery,true).isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMicrophoneMuted(TandbergEndpointState endpointState) {
        CUIL cuil = getCUILImplementation(endpointState);
        String xpathQuery = cuil.isMicrophoneMuted();
        // Firmware whose status lacks the mute state is queried against the configuration document
        // instead. The same CUIL flag makes the helper's doesEndpointStateRequireConfiguration
        // return true for such endpoints.
        Document muteStateDoc = cuil.endpointStatusContainsMicrophoneMuteState() ? endpointState.status : endpointState.configuration;

        return !XmlUtils.findNodesByXPath(muteStateDoc, xpathQuery, true).isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CallState getSystemDetails(TandbergEndpointState endpointState) {
        // Each field is filled on its own, so a missing node leaves only that field null instead
        // of failing the whole result.
        CallState systemDetails = new CallState();

        // The CUIL is chosen again for each field. The same status document is read each time, so
        // the same implementation is returned.
        String xpathQuery = getCUILImplementation(endpointState).getProductId();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        // Only the text of the first node in the returned list is used, so any further matches are
        // ignored.
        systemDetails.setSystemModelName(list.isEmpty() ? null : list.get(0).getTextContent());

        xpathQuery = getCUILImplementation(endpointState).getSoftwareVersion();
        list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        systemDetails.setSoftwareVersion(list.isEmpty() ? null : list.get(0).getTextContent());

        xpathQuery = getCUILImplementation(endpointState).getSoftwareReleaseDate();
        list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        systemDetails.setSoftwareReleaseDate(list.isEmpty() ? null : list.get(0).getTextContent());

        return systemDetails;
    }
    
    @Override
    public String getBookingId(TandbergEndpointState endpointState) {
        // Returns null when the expression matches nothing. As elsewhere, the first matching node
        // wins.
        String xpathQuery = getCUILImplementation(endpointState).getBookingId();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        return list.isEmpty() ? null : list.get(0).getTextContent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document listMacros(TandbergEndpointState endpointState) {
        // This and the single-endpoint builders below all follow one pattern. Each resolves the
        // CUIL from status, asks it for a builder, and returns the built document or null.
        return buildCommand(
                new CommandBuilderCallback() {

                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.listMacros();
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document getHttpClientAllowedHostnames(TandbergEndpointState endpointState) {
        // This only builds the query document. Sending it and reading the current hostname list
        // back is left to the caller.
        return buildCommand(
                new CommandBuilderCallback() {

                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.getHttpClientAllowedHostnames();
                    }
                },
                endpointState
        );
    }

    @Override
    public Document addHttpClientAllowedHostname(final String allowedHostnamePattern, TandbergEndpointState endpointState) {
        // The pattern string goes to the CUIL unchanged, and any validation or escaping happens in
        // the builder it returns.
        return buildCommand(
                new CommandBuilderCallback() {

                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.addHttpClientAllowedHostname(allowedHostnamePattern);
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document createOrUpdateMacroScript(final String macroName, final String scriptBody, TandbergEndpointState endpointState) {
        // Per the contract, one command covers both creating and replacing the macro, so callers
        // need not check first whether a macro of that name exists.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.createOrUpdateMacroScript(macroName, scriptBody);
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document setMacroActive(final String macroName, final boolean shouldBeActive, TandbergEndpointState endpointState) {
        // A single boolean selects activation or deactivation, so both directions share one
        // builder path.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.setMacroActive(macroName, shouldBeActive);
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document setMacroName(final String oldMacroName, final String newMacroName, TandbergEndpointState endpointState) {
        // Both names are captured and passed in order, old first, then new.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.setMacroName(oldMacroName, newMacroName);
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document removeMacro(final String macroName, TandbergEndpointState endpointState) {
        // The macro name is passed through unchanged, and its format is left to the CUIL builder.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.removeMacro(macroName);
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document setHttpClientEnabled(final boolean shouldBeEnabled, TandbergEndpointState endpointState) {
        // The boolean is passed unchanged, and a null result means the detected firmware has no
        // such setting.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.setHttpClientEnabled(shouldBeEnabled);
                    }
                },
                endpointState
        );
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public Document restartMacroRuntime(TandbergEndpointState endpointState) {
        // No parameters are needed beyond the endpoint state, which is used only to pick the CUIL.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.restartMacroRuntime();
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document listTrustedRootCertificateAuthorities(TandbergEndpointState endpointState) {
        // Like the other query commands, this only builds the request and does not read the
        // endpoint's reply.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.listTrustedRootCertificateAuthorities();
                    }
                },
                endpointState
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document addTrustedRootCertificateAuthority(final String pemCertificateContents, TandbergEndpointState endpointState) {
        // The PEM text is passed to the CUIL as given, with no parsing or checking here.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.addTrustedRootCertificateAuthority(pemCertificateContents);
                    }
                },
                endpointState
        );
    }
    
   /**
     * {@inheritDoc}
     */
    @Override
    public Document setSipUsername(final String username, TandbergEndpointState endpointState) {
        // Used for SIP registration, which doesObtpRequireSipRegistration reports as needed for
        // some firmware.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.setSipUsername(username);
                    }
                },
                endpointState
        );
    }
    
   /**
     * {@inheritDoc}
     */
    @Override
    public Document setSipPassword(final String password, TandbergEndpointState endpointState) {
        // The password is handed to the builder unchanged.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.setSipPassword(password);
                    }
                },
                endpointState
        );
    }
    
   /**
     * {@inheritDoc}
     */
    @Override
    public Document setSipProxyAddress(final int proxyIndex, final String proxyHost, TandbergEndpointState endpointState) {
        // The contract names the second argument proxyAddress, while it is named proxyHost here.
        // It is the same string either way.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        // proxyIndex and proxyHost go unchanged to the CUIL's setSipProxyHost.
                        return cuilImpl.setSipProxyHost(proxyIndex, proxyHost);
                    }
                },
                endpointState
        );
    }
    
   /**
     * {@inheritDoc}
     */
    @Override
    public Document setSipUri(final String sipUri, TandbergEndpointState endpointState) {
        // The URI is passed unchanged, and the firmware is chosen from status as for every other
        // single-endpoint command.
        return buildCommand(
                new CommandBuilderCallback() {
                    @Override
                    public TandbergCommandBuilder getCommand(CUIL cuilImpl) {
                        return cuilImpl.setSipUri(sipUri);
                    }
                },
                endpointState
        );
    }
}

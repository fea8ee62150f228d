package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * The contract definition for commands to send to Tandberg systems.
 */
public interface TandbergCommands {

    /**
     * Build commands to disconnect from active calls
     *
     * @return a list of all possible disconnect commands
     */
    List<Document> disconnect();

    /**
     * Build a command to place the specified call.
     *
     * @param address the address to dial
     * @param signalingProtocol the signaling protocol to use
     * @param endpointState the state of the system
     * @return the command representing the dial event
     */
    Document dial(String address, SignalingProtocol signalingProtocol, TandbergEndpointState endpointState);

    /**
     * Build commands to set the microphone mute status
     *
     * @param shouldMute true to mute the microphone, false otherwise
     * @return a list of all possible microphone mute commands
     */
    List<Document> setMicrophoneMuted(boolean shouldMute);

    /**
     * Query the system status to determine if a call is currently active.
     *
     * @param endpointState the state of the system to check
     * @return true if a call is active, false otherwise
     */
    boolean isCallActive(TandbergEndpointState endpointState);

    /**
     * Determine if the microphone is currently muted
     *
     * @param endpointState the endpointState to build the query for
     * @return true if the microphone is currently muted, false otherwise
     */
    boolean isMicrophoneMuted(TandbergEndpointState endpointState);

    /**
     * Reads the product ID, software version and software release date from the status document
     * into a new CallState. Each field is set to null when its query matches nothing.
     */
    CallState getSystemDetails(TandbergEndpointState endpointState);

    /**
     * Get the booking ID associated with the endpoint.
     *
     * @param endpointState the endpointState to build the query for
     * @return the booking ID, or null if none is present
     */
    String getBookingId(TandbergEndpointState endpointState);

    /**
     * Build a command that lists the macros the appliance has access to.
     *
     * @param endpointState the endpointState to build the command for
     * @return the command to list all macros
     */
    Document listMacros(TandbergEndpointState endpointState);

    /**
     * Build a command to retrieve the "allowed HTTP client hostnames" setting
     *
     * @param endpointState the endpointState to build the command for
     * @return the command to get the current value of the "allowed HTTP client
     * hostnames" setting
     */
    Document getHttpClientAllowedHostnames(TandbergEndpointState endpointState);

    /**
     * Build a command to request the addition of an hostname pattern to the
     * "allowed HTTP client hostnames" list.
     *
     * @param allowedHostnamePattern the hostname pattern to add to the allowed
     * hostnames list.
     * @param endpointState the endpointState to build the command for
     * @return the command to update the "allowed HTTP client hostnames" setting
     */
    Document addHttpClientAllowedHostname(String allowedHostnamePattern, TandbergEndpointState endpointState);

    /**
     * Build a command to create a new macro with the specified name and script
     * body. If a macro already exists with the provided name, the script body
     * for that macro will be replaced with the newly supplied contents.
     *
     * @param macroName the name of the macro to create/update
     * @param scriptBody the script body to associate with the macro
     * @param endpointState the endpointState to build the command for
     * @return the command to execute to create or update the macro
     */
    Document createOrUpdateMacroScript(String macroName, String scriptBody, TandbergEndpointState endpointState);

    /**
     * Build a command to activate the specified macro
     *
     * @param macroName the name of the macro to activate
     * @param shouldBeActive true if the macro should be activated, false if it
     * should be deactivated
     * @param endpointState the endpointState to build the command for
     * @return the command to activate the macro
     */
    Document setMacroActive(String macroName, boolean shouldBeActive, TandbergEndpointState endpointState);

    /**
     * Build a command to change the name of a macro
     *
     * @param oldMacroName the current name of the macro
     * @param newMacroName the name to change to
     * @param endpointState the endpointState to build the command for
     * @return the command to rename to macro
     */
    Document setMacroName(String oldMacroName, String newMacroName, TandbergEndpointState endpointState);

    /**
     * Build a command to remove the specified macro from the system
     *
     * @param macroName the name of the macro to remove
     * @param endpointState the endpointState to build the command for
     * @return the command to remove the macro from the system
     */
    Document removeMacro(String macroName, TandbergEndpointState endpointState);

    /**
     * Build a command to set whether the HTTP client is enabled/disabled.
     *
     * @param shouldBeEnabled true if the client should be enabled, false if
     * it should be disabled
     * @param endpointState the endpointState to build the command for
     * @return the command to configure the HTTP client
     */
    Document setHttpClientEnabled(boolean shouldBeEnabled, TandbergEndpointState endpointState);

    /**
     * Query the state of the endpoint to determine if the endpoint needs any of
     * the system configuration updates prior to being used.
     *
     * @param endpointState the state of the endpoint to query
     * @return true if the endpoint needs any configuration changes, false
     * otherwise
     */
    boolean doesEndpointStateRequireConfiguration(TandbergEndpointState endpointState);

    /**
     * Build a command to restart the runtime environment of the MacroEngine
     *
     * @param endpointState the current state of the endpoint
     * @return the command to restart the macro engine runtime
     */
    Document restartMacroRuntime(TandbergEndpointState endpointState);

    /**
     * List the root CA certificates the endpoint currently trusts.
     *
     * @param endpointState the current state of the endpoint
     * @return a command to list the root CA certs the endpoint trusts
     */
    Document listTrustedRootCertificateAuthorities(TandbergEndpointState endpointState);

    /**
     * Build a command to add the provided certificate to the list of trusted
     * root certification authorities.
     *
     * @param pemCertificateContents the contents of the certificate to add to
     * the trust certificate list in PEM form
     * @param endpointState the current state of the endpoint
     * @return a command to add the CA certificate to the trust PKI
     */
    Document addTrustedRootCertificateAuthority(String pemCertificateContents, TandbergEndpointState endpointState);

    /**
     * Reports whether the CUIL selected for this endpoint needs a SIP registration for OBTP.
     * Unlike the command builders, this answers from the CUIL alone and does not read the status
     * document's contents.
     */
    boolean doesObtpRequireSipRegistration(TandbergEndpointState endpointState);

    /**
     * Build a command to set the SIP username for the endpoint's CUIL. Returns null if that CUIL
     * builds no such command.
     */
    Document setSipUsername(String username, TandbergEndpointState endpointState);

    /**
     * Build a command to set the SIP password for the endpoint's CUIL. Returns null if that CUIL
     * builds no such command.
     */
    Document setSipPassword(String password, TandbergEndpointState endpointState);

    /**
     * Build a command to set the SIP proxy address at the given index. The index is passed
     * unchanged to the CUIL, and this contract does not check its range.
     */
    Document setSipProxyAddress(int proxyIndex, String proxyAddress, TandbergEndpointState endpointState);

    /**
     * Build a command to set the SIP URI for the endpoint's CUIL. Returns null if that CUIL builds
     * no such command.
     */
    Document setSipUri(String sipUri, TandbergEndpointState endpointState);

}

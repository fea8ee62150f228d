package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

/**
 * Interface for all firmware implementations.
 * 
 */
public interface CUIL {
	
	/**
	 * Is the status feedback from the endpoint compatible with this implementation?
	 * @param statusEl The root <code>&lt;Status&gt;</code> or <code>&lt;coStatus&gt;</code> element.
	 * @return <code>true</code> if this implementation is compatible.
	 */
	public boolean isSupportedVersion(final Element statusEl);
	
	/**
	 * Returns the API command to disconnect.
	 * @return the API command to disconnect.
	 */
	public TandbergCommandBuilder disconnect();
	
	/**
	 * Returns the API command to dial an address using the relevant protocol.
	 * @param address The address to dial.
	 * @param protocol The protocol to use.
	 * @return the API command to dial.
	 */
	public TandbergCommandBuilder dial(final String address, final SignalingProtocol protocol);
	
	/**
	 * Returns the API command to mute the microphones.
	 * @return the API command to mute the microphones.
	 */
	public TandbergCommandBuilder mute();
	
	/**
	 * Returns the API command to unmute the microphones.
	 * @return the API command to unmute the microphones.
	 */
	public TandbergCommandBuilder unmute();
	
	/**
	 * Returns the API command to mute or unmute the microphones.
	 * @return the API command to mute or unmute the microphones.
	 */
	public TandbergCommandBuilder setMicrophoneMuted(final boolean shouldMute);
	
	/**
	 * The XPATH expression to query the endpoint's status object to see if a call is active.
	 * @return an XPATH expression.
	 */
	public String isCallActive();
	
	/**
	 * The XPATH expression to query the endpoint's status object to see if the microphones are muted.
	 * @return an XPATH expression.
	 */
	public String isMicrophoneMuted();
	
	/**
	 * The XPATH expression to query the endpoint's status object to get the endpoint's product ID.
	 * @return an XPATH expression.
	 */
	public String getProductId();
	
	/**
	 * The XPATH expression to query the endpoint's status object to get the endpoint's software version.
	 * @return an XPATH expression.
	 */
	public String getSoftwareVersion();
	
	/**
	 * The XPATH expression to query the endpoint's status object to get the endpoint's software release date.
	 * @return an XPATH expression.
	 */
	public String getSoftwareReleaseDate();
	
	/**
	 * Return the XPATH expression to query the endpoint's status object to get the endpoint's booking ID.
	 * @return an XPATH expression.
	 */
	public String getBookingId();
	
	/**
	 * Does the endpoint produce a representation of mute state in its status object?
	 * @return <code>true</code> if yes.
	 */
	public boolean endpointStatusContainsMicrophoneMuteState();
	
	/**
	 * Returns the API command to remove an API-Macro from the endpoint.
	 * @param name The name of a macro to remove.
	 * @return the API command to remove an API-Macro from the endpoint, or <code>null</code>
	 * if the firmware is not compatible.
	 */
	public TandbergCommandBuilder removeMacro(final String name);
	
	/**
	 * Returns the API command to list the current API-Macros available on the endpoint.
	 * @return the API command to list the current API-Macros available on the endpoint, or 
	 * <code>null</code> if the firmware is not compatible.
	 */
	public TandbergCommandBuilder listMacros();
	
	/**
	 * Returns the API command to add a DNS Hostname that the HTTP Client running on an API-Macro 
	 * is allowed to use.  This only works for endpoints running a suitable firmware, otherwise it 
	 * will be a no-op and the <code>null</code> return value will cause the command not to be 
	 * dispatched.
	 * @param allowedHostnamePattern Hostname pattern.
	 * @return the API command to add an item to the HTTP Client allow list.
	 */
	public TandbergCommandBuilder addHttpClientAllowedHostname(final String allowedHostnamePattern);
	
	/**
	 * Returns the API command to list the current allowed Hostnames of an HTTP Client running on 
	 * an API-Macro.  This only works for endpoints running a suitable firmware, otherwise it will 
	 * be a no-op and the <code>null</code> return value will cause the command not to be 
	 * dispatched.
	 * @return the API command to list the current allowed Hostnames of an HTTP Client running on
	 * an API-Macro.
	 */
	public TandbergCommandBuilder getHttpClientAllowedHostnames();
	
	/**
	 * Returns the API command to activate or deactivate an API-Macro depending on the value of 
	 * {@code shouldBeActive}, or a no-op if the firmware doesn't support it.
	 * @param name The name of a macro to activate or deactivate.
	 * @param shouldBeActive <code>true</code> to activate, <code>false</code> to deactivate.
	 * @return the API command to activate or deactivate an API-Macro depending on the value of 
	 * {@code shouldBeActive}, or a no-op if the firmware doesn't support it.
	 */
	public TandbergCommandBuilder setMacroActive(final String name, final boolean shouldBeActive);
	
	/**
	 * Returns the API command to rename an API-Macro on the endpoint.
	 * @param oldName The existing name.
	 * @param newName The desired new name.
	 * @return the API command to rename an API-Macro on the endpoint.
	 */
	public TandbergCommandBuilder setMacroName(final String oldName, final String newName);
	
	/**
	 * Returns the API command to update or create an API-Macro script on the endpoint.
	 * @param name The name of the API-Macro to create on the endpoint.
	 * @param scriptBody The contents of the API-Macro script.
	 * @return the API command to update or create an API-Macro script on the endpoint, or 
	 * <code>null</code> if the firmware is not compatible.
	 */
	public TandbergCommandBuilder createOrUpdateMacroScript(final String name, final String scriptBody);
	
	/**
	 * Returns the API command to enable/disable and HTTP client running on an API-Macro.
	 * @param shouldBeEnabled <code>true</code> to enable.
	 * @return the API command to enable/disable and HTTP client running on an API-Macro, or
	 * a no-op if the firmware does not support it.
	 */
	public TandbergCommandBuilder setHttpClientEnabled(final boolean shouldBeEnabled);
	
	/**
	 * Returns the API command to restart the API-Macro runtime on the endpoint.
	 * @return the API command to restart the API-Macro runtime on the endpoint, or a no-op if
	 * the firmware isn't compatible.
	 */
	public TandbergCommandBuilder restartMacroRuntime();
	
	/**
	 * Returns the API command to list the current trusted root CAs on the endpoint.
	 * @return the API command to list the current trusted root CAs on the endpoint.
	 */
	public TandbergCommandBuilder listTrustedRootCertificateAuthorities();
	
	/**
	 * Returns the API command to add a certificate to the trusted root CA list on the endpoint.
	 * @param pemCertificateContents The string contents of the PEM certificate file, typically 
	 * <code>-----BEGIN CERTIFICATE---- ...</code>
	 * @return the API command to add a certificate to the trusted root CA list on the endpoint, 
	 * or a no-op if the firmware isn't compatible.
	 */
	public TandbergCommandBuilder addTrustedRootCertificateAuthority(String pemCertificateContents);

	/**
	 * Returns whether or not the firmware requires SIP registration or can give the endpoint SIP credentials.
 	 * @return true if SIP registration is required.
	 */
	public boolean obtpRequiresSipRegistration();

	/**
	 * Returns the API command to set the SIP username.
	 * @param username The username to use for SIP authentication.
	 * @return the API command to set the SIP username.
	 */
	public TandbergCommandBuilder setSipUsername(final String username);

	/**
	 * Returns the API command to set the SIP password.
	 * @param password The password to use for SIP authentication.
	 * @return the API command to set the SIP password.
	 */
	public TandbergCommandBuilder setSipPassword(final String password);

	/**
	 * Returns the API command to set the SIP proxy host.
	 * @param proxyIndex The index of the proxy to update, Cisco devices generally support 4 SIP proxies so in
	 *                   the range 1..4.
	 * @param proxyHost The hostname of the proxy to use for SIP signaling.
	 * @return the API command to set the SIP proxy host.
	 * @throws IllegalArgumentException If the proxy index is not supported
	 */
	public TandbergCommandBuilder setSipProxyHost(final int proxyIndex, final String proxyHost);

	/**
	 * Returns the API command to set the SIP URI/ClayId.
	 * @param sipUri The URI or ClayId associated with the SIP endpoint.
	 * @return the API command to set the SIP URI/ClayId.
	 */
	public TandbergCommandBuilder setSipUri(final String sipUri);
}

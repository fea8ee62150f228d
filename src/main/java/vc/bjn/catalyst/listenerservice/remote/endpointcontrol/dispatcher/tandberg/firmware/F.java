package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import static vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder.xCommand;
import static vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder.xConfiguration;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

/**
 * Base firmware for the oldest endpoints with the CUIL 1.0 namespace. Every macro, HTTP client and
 * CA command returns null here, so callers skip dispatch. TC_TE and CE override these methods.
 */
public class F implements CUIL {

	/**
	 * Only SIP and H323 are mapped. Any other protocol makes get return null, so the Protocol
	 * parameter is built with a null value.
	 */
	private static final Map<SignalingProtocol, String> SIGNALING_PROTOCOLS = ImmutableMap.of(
			SignalingProtocol.SIP, "SIP", 
			SignalingProtocol.H323, "H323");
	
	/**
	 * Matches the positions in the version string where we want to split it.
	 */
	protected static final Pattern VERSION_SPLIT = Pattern.compile("(?:\\b\\.|(?<=[a-z])(?=\\d))+");
	
	
	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public boolean isSupportedVersion(final Element statusEl) {
		
		// Matching is by the exact xmlns string on the root element. A missing attribute reads as
		// an empty string and never matches.
		final String namespace = statusEl.getAttribute("xmlns");
		return "http://www.tandberg.no/XML/CUIL/1.0".equals( namespace );
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder disconnect() {
		return xCommand("ConferenceDisconnect");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public final TandbergCommandBuilder dial(final String address, final SignalingProtocol signalingProtocol) {
		
		// This method is final so that subclasses change dialing only through the protocol map,
		// not through the command shape.
		return xCommand("Dial")
				.parameter("Number", address)
				.parameter("Protocol", SIGNALING_PROTOCOLS.get( signalingProtocol ));
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder mute() {
		// On this firmware, mute is a configuration change that turns the microphones off, not a
		// command. That is why mute state is read from Configuration rather than Status.
		return xConfiguration("Audio", "Microphones").parameter("Mode", "Off");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder unmute() {
		return xConfiguration("Audio", "Microphones").parameter("Mode", "On");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public final TandbergCommandBuilder setMicrophoneMuted(final boolean shouldMute) {
		// This method is final, so subclasses change mute behaviour by overriding mute and unmute.
		return shouldMute ? mute() : unmute();
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String isCallActive() {
		// The Call node can exist while disconnected, so its status attribute has to be filtered.
		return "/t:Status/t:Call[@status != 'Disconnected']";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String isMicrophoneMuted() {
		// This queries the Configuration document, not Status, which matches the false returned by
		// endpointStatusContainsMicrophoneMuteState.
		return "/t:Configuration/t:Audio/t:Microphones[t:Mode/text() = 'Off']";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getProductId() {
		return "/t:Status/t:SystemUnit/t:ProductId/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getSoftwareVersion() {
		return "/t:Status/t:SystemUnit/t:Software/t:Version/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getSoftwareReleaseDate() {
		return "/t:Status/t:SystemUnit/t:Software/t:ReleaseDate/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getBookingId() {
		return "/t:Status/t:Conference/t:Site/t:BookingId/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public boolean endpointStatusContainsMicrophoneMuteState() {
		return false;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder removeMacro(final String name) {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder listMacros() {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder addHttpClientAllowedHostname(final String allowedHostnamePattern) {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder getHttpClientAllowedHostnames() {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setMacroActive(final String name, final boolean shouldBeActive) {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setMacroName(final String oldName, final String newName) {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder createOrUpdateMacroScript(final String name, final String scriptBody) {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setHttpClientEnabled(final boolean shouldBeEnabled) {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder restartMacroRuntime() {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder listTrustedRootCertificateAuthorities() {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder addTrustedRootCertificateAuthority(String pemCertificateContents) {
		// don't send any commands to old endpoints that don't support it
		return null;
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public boolean obtpRequiresSipRegistration() {
		// RoomOS overrides this to return true.
		return false;
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipUsername(String username) {
		return xConfiguration("SIP", "Authentication")
				.parameter("Username", username);
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipPassword(final String password) {
		return xConfiguration("SIP", "Authentication")
				.parameter("Password", password);
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipProxyHost(int proxyIndex, final String proxyHost) {
		// This firmware has a single SIP server, so index 1 maps to SIP Server, not to an indexed
		// proxy.
		if(proxyIndex == 1){
			return xConfiguration("SIP", "Server")
					.parameter("Address", proxyHost);
		} else if(proxyIndex <= 1 && proxyIndex > 4){
			// The condition here can never be true, so every index other than 1 falls through to
			// null.
			throw new IllegalArgumentException("proxyIndex out of range: " + proxyIndex + " is not in the range [1,4]");
		} else {
			// Return NULL or NoOP as this firmware only supports 1 proxy
			return null;
		}
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipUri(final String sipUri) {
		// URI is truncated to 60 characters
		return xConfiguration("SIP", "ReplyTo")
				.parameter("URI", StringUtils.truncate(sipUri,60));
	}
}

/*
 * Builds endpoint commands and status XPath queries for firmware whose status root carries a
 * numeric apiVersion attribute. It inherits dialing, mute and unmute from TC_TE, and overrides its
 * queries with paths that have no t: namespace prefix. Where F returns null so nothing is
 * dispatched, the macro, HTTP client and certificate methods here return real xCommand or
 * xConfiguration builders. CE adds no fields, and each method builds a new builder per call.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import static vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder.xCommand;
import static vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder.xConfiguration;

import org.w3c.dom.Element;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

/**
 * Tandberg/Cisco firmware CE resource.
 * This doesn't change the presence of microphone mute state in status, like TC on TE. 
 * 
 */
public class CE extends TC_TE {

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public boolean isSupportedVersion(final Element statusEl) {
		
		try {
			// A value that is not a plain decimal integer, such as "4.1", throws
			// NumberFormatException and counts as unsupported. "3" parses but gives false, while
			// "4" or "12" gives true.
			final int apiVersion = Integer.parseInt( statusEl.getAttribute("apiVersion") );
			return apiVersion >= 4;
		} catch ( final NumberFormatException nfe ) {}

		return false;
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder disconnect() {
		// Sends Call Disconnect, where TC_TE sends Call DisconnectAll.
		return xCommand("Call", "Disconnect");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String isCallActive() {
		// Matches whenever any Call element exists under Status. F additionally requires its
		// status attribute to differ from Disconnected.
		return "/Status/Call";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String isMicrophoneMuted() {
		// Selects Microphones only where its Mute text equals On, so an empty result means no
		// match for muted.
		return "/Status/Audio/Microphones[Mute/text() = 'On']";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getProductId() {
		return "/Status/SystemUnit/ProductId/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getSoftwareVersion() {
		return "/Status/SystemUnit/Software/Version/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getSoftwareReleaseDate() {
		return "/Status/SystemUnit/Software/ReleaseDate/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String getBookingId() {
		// Reads the booking ID under Conference Call rather than Conference Site as in TC_TE.
		return "/Status/Conference/Call/BookingId/text()";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder removeMacro(final String name) {
		return xCommand("Macros","Macro","Remove").parameter("Name",name);
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder listMacros() {
		return xCommand("Macros", "Macro","Get");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder addHttpClientAllowedHostname(
			final String allowedHostnamePattern) {
		return xCommand("HttpClient","Allow","Hostname","Add")
				.parameter("Expression", allowedHostnamePattern);
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder getHttpClientAllowedHostnames() {
		return xCommand("HttpClient","Allow","Hostname","List");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setMacroActive(final String name, final boolean shouldBeActive) {
		// The flag picks the final path segment. For example, true yields Macros Macro Activate
		// with Name set.
		return xCommand("Macros","Macro")
				.path(shouldBeActive ? "Activate" : "Deactivate")
				.parameter("Name", name);
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setMacroName(final String oldName, final String newName) {
		return xCommand("Macros","Macro","Rename")
				.parameter("Overwrite", "True")
				.parameter("Name", oldName)
				.parameter("NewName", newName);
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder createOrUpdateMacroScript(final String name, final String scriptBody) {
		// The script travels as the command body rather than as a parameter, and Overwrite True
		// lets one call both create and replace a macro.
		return xCommand("Macros","Macro","Save")
				.parameter("Overwrite", "True")
				.parameter("Transpile", "False")
				.parameter("Name", name)
				.body(scriptBody);
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setHttpClientEnabled(final boolean shouldBeEnabled) {
		// True maps to Mode On and false to Mode Off.
		return xConfiguration("HttpClient").parameter("Mode", shouldBeEnabled ? "On" : "Off");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder restartMacroRuntime() {
		return xCommand("Macros","Runtime","Restart");
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder listTrustedRootCertificateAuthorities() {
		return xCommand("Security","Certificates","CA","Show");
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder addTrustedRootCertificateAuthority(String pemCertificateContents) {
		// The PEM text is carried in the body, as with macro scripts.
		return xCommand("Security","Certificates","CA","Add")
				.body(pemCertificateContents);
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipUsername(final String username) {
		// The parameter is UserName here, while F sends Username and TC_TE sends LoginName under
		// SIP Profile 1.
		return xConfiguration("SIP", "Authentication")
				.parameter("UserName", username);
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
		// Indexes 1 through 4 pass. Values such as 0 or 5 throw before any builder is created.
		if(proxyIndex < 1 || proxyIndex > 4){
			throw new IllegalArgumentException("proxyIndex out of range: " + proxyIndex + " is not in the range [1,4]");
		}
		// There is no Profile level here, so index 2 produces SIP Proxy 2 with Address.
		return xConfiguration("SIP", "Proxy")
				.path(proxyIndex)
				.parameter("Address", proxyHost);
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipUri(final String sipUri) {
		// The URI is passed whole, whereas F truncates it to 60 characters.
		return xConfiguration("SIP")
				.parameter("URI", sipUri);
	}
}

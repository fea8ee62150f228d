package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import static vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder.xCommand;
import static vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder.xConfiguration;

import org.w3c.dom.Element;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

/**
 * Firmware for the CUIL 2.0 namespace. It sends commands for mute and disconnect and reads mute
 * from Status. Its SIP settings live under profile 1. The macro and CA methods still return null
 * as inherited from F.
 */
public class TC_TE extends F {

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public boolean isSupportedVersion(Element statusEl) {
		
		final String namespace = statusEl.getAttribute("xmlns");
		// This is an exact string match. The 1.0 namespace handled by F uses a different domain as
		// well as a different version, so the two never overlap.
		return "http://www.tandberg.com/XML/CUIL/2.0".equals( namespace );
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder disconnect() {
		// This disconnects all calls, not a single call.
		return xCommand("Call", "DisconnectAll");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder mute() {
		// The mute state then shows in Status under Microphones/Mute, which is what
		// isMicrophoneMuted reads.
		return xCommand("Audio","Microphones", "Mute");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder unmute() {
		return xCommand("Audio","Microphones", "Unmute");
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String isCallActive() {
		// The presence of any Call node counts as active, unlike F, which also checks the status
		// attribute.
		return "/t:Status/t:Call";
	}

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public String isMicrophoneMuted() {
		return "/t:Status/t:Audio/t:Microphones[t:Mute/text() = 'On']";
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
		// True because mute is reported in Status here. CE inherits this value.
		return true;
	}

	/**
	 * Uses the following configuration schema:
	 * <pre>
	 *
	 * 		$ xcom xConf t:SIP/t:Profile/1/Authentication/1 ?
	 * 		xConfiguration SIP Profile 1 Authentication 1 Mode              ( 0: Auth)
	 * 		xConfiguration SIP Profile 1 Authentication 1 Password          ( 0: Auth)
	 * 		xConfiguration SIP Profile 1 Authentication 1 LoginName         ( 0: Auth)
	 * </pre>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipUsername(final String username) {
		// Both the profile and the authentication index are fixed at 1, as in the schema above.
		return xConfiguration("SIP", "Profile")
				.path(1)
				.path("Authentication")
				.path(1)
				.parameter("LoginName", username);
	}

	/**
	 * Uses the following configuration schema:
	 * <pre>
	 *
	 * 		$ xcom xConf t:SIP/t:Profile/1/Authentication/1 ?
	 * 		xConfiguration SIP Profile 1 Authentication 1 Mode              ( 0: Auth)
	 * 		xConfiguration SIP Profile 1 Authentication 1 Password          ( 0: Auth)
	 * 		xConfiguration SIP Profile 1 Authentication 1 LoginName         ( 0: Auth)
	 * </pre>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipPassword(final String password) {
		return xConfiguration("SIP", "Profile")
				.path(1)
				.path("Authentication")
				.path(1)
				.parameter("Password", password);
	}

	/**
	 * Uses the following configuration schema:
	 * <pre>
	 *
	 * 		$ xcom xConf t:SIP/t:Profile/1/Proxy/1 ?
	 * 		xConfiguration SIP Profile 1 Proxy 1 Discovery    (requires: Id)
	 * 		xConfiguration SIP Profile 1 Proxy 1 Address      (requires: Id)
	 * 		xConfiguration SIP Profile 1 Proxy 1 Port         (requires: Id)
	 * 		xConfiguration SIP Profile 1 Proxy 1 Tls          (requires: Id)
	 * </pre>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipProxyHost(int proxyIndex, final String proxyHost) {
		// The same range check as CE, because the schema here exposes indexed proxies.
		if(proxyIndex < 1 || proxyIndex > 4){
			throw new IllegalArgumentException("proxyIndex out of range: " + proxyIndex + " is not in the range [1,4]");
		}
		// The SIP profile index is fixed at 1.
		return xConfiguration("SIP", "Profile")
				.path(1)
				.path("Proxy")
				.path(proxyIndex)
				.parameter("Address", proxyHost);
	}

	/**
	 * Uses the following configuration schema:
	 * <pre>
	 *
	 * 		$ xcom xConf t:SIP/t:Profile/1 ?
	 * 		xConfiguration SIP Profile 1 NAT Mode                             ( 0: Off)
	 * 		xConfiguration SIP Profile 1 NAT Address                          ( 0: )
	 * 		xConfiguration SIP Profile 1 NAT Ice DefaultCandidate             ( 0: Host)
	 * 		xConfiguration SIP Profile 1 DefaultTransport                     ( 0: UDP)
	 * 		xConfiguration SIP Profile 1 DisplayName                       (r 0: 149)
	 * 		xConfiguration SIP Profile 1 Conference Factory Mode              ( 0: Off)
	 * 		xConfiguration SIP Profile 1 Conference Factory URI               ( 0: )
	 * 		xConfiguration SIP Profile 1 URI                               (r 0: 60)
	 * 		xConfiguration SIP Profile 1 Mailbox                           (r 0: 60)
	 * 		xConfiguration SIP Profile 1 TlsVerify                            ( 0: Off)
	 * </pre>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public TandbergCommandBuilder setSipUri(final String sipUri) {
		// No truncation here, unlike F. The schema shows a 60-character limit on URI, so longer
		// values are left to the endpoint.
		return xConfiguration("SIP", "Profile")
				.path(1)
				.parameter("URI", sipUri);
	}
}

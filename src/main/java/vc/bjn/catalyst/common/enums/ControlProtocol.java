package vc.bjn.catalyst.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vc.bjn.doc.annotations.DocComment;

public enum ControlProtocol
{
	@DocComment("works on most Cisco and Tandberg endpoints, excluding CTS/TX/IX/DX")TANDBERG_HTTP(80),
	@DocComment("works on HDX and VSX")POLYCOM_HTTP_HDX(80),
	@DocComment("works on RealPresence Group series")POLYCOM_HTTP_REALPRESENCE(443),
	@DocComment("works on Trio")POLYCOM_HTTP_REALPRESENCE_TRIO(443),
	@DocComment("works on RealPresence Debut")POLYCOM_HTTP_REALPRESENCE_DEBUT(443),
	@DocComment("works on Studio X/G7500")POLYCOM_HTTP_VIDEOOS(443),
	@DocComment("works on Room, Express, and Team")LIFESIZE_SSH(22),
	@DocComment("works on Icon")LIFESIZE_HTTP_ICON(443),
	@DocComment("requires Tely firmware 4.5 and a Tely Device API license")TELY_HTTP(8443),
	@DocComment("integrates with custom implementations using a well-defined REST service")MESH(443),
	@DocComment("requires StarLeaf Support to enable the Endpoint API Option for each Endpoint you want to use")STARLEAF_HTTP(23456),
	@DocComment("works on IX5000")CISCO_IX_SSH_SOAP(9501),
	@DocComment("works on PCS-XG80")SONY_HTTP_PCSXG80(80),
	@DocComment("works on VC800")YEALINK_HTTP_VC(443),
	@DocComment("works on XT5000, v8.3.4.18 or later")RADVISION_TCP_SCOPIA(55003);

	/**
	 * Default only. Several protocols share 80 or 443, so a port alone does not identify a
	 * protocol.
	 */
	private final int defaultControlPort;

	private ControlProtocol(final int defaultControlPort)
	{
		this.defaultControlPort = defaultControlPort;
	}

	/**
	 * Returns the constructor value, e.g. 23456 for STARLEAF_HTTP.
	 */
	public int getDefaultControlPort()
	{
		return defaultControlPort;
	}

	/**
	 * The default set of actions a listener of this control protocol
	 * is expected to support in implementation.
	 * <p>
	 * All EndpointCapabilities are returned, except those removed
	 * for the particular protocol.
	 *
	 * @return a default propagated list of implemented capabilities, by protocol.
	 */
	public Set<EndpointCapability> getDefaultCapabilities()
	{
		final HashSet<EndpointCapability> capabilities = new HashSet<>(); // must be HashSet to support .remove() of some protocol defaults

		// A new set on every call, starting from every capability, so callers may change the
		// result without affecting other calls.
		capabilities.addAll(Arrays.asList(EndpointCapability.values()));

		// The protocols listed first keep every capability. CISCO_IX_SSH_SOAP and
		// POLYCOM_HTTP_REALPRESENCE_TRIO drop only MUTE_MICROPHONE and keep CALENDAR_PUSH. Any
		// constant not named here, including new ones, loses CALENDAR_PUSH.
		switch (this)
		{
			case MESH:
			case TANDBERG_HTTP:
			case LIFESIZE_HTTP_ICON:
			case LIFESIZE_SSH:
			case POLYCOM_HTTP_REALPRESENCE:
			case POLYCOM_HTTP_REALPRESENCE_DEBUT:
			case POLYCOM_HTTP_HDX:
			case POLYCOM_HTTP_VIDEOOS:
			case RADVISION_TCP_SCOPIA:
				break;

				case CISCO_IX_SSH_SOAP:
					capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
					break;

				case POLYCOM_HTTP_REALPRESENCE_TRIO:
					//mic mute is off by default for this protocol
					capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
					break;

			default:
				capabilities.remove(EndpointCapability.CALENDAR_PUSH);
				break;
		}

		return capabilities;
	}

}

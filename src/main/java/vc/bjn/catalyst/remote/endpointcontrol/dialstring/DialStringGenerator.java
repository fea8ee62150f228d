package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import com.google.common.net.InetAddresses;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Writes the string an endpoint dials to join a meeting, from a dial style's format.
 */
@Component
public class DialStringGenerator
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DialStringGenerator.class);

	/**
	 * Fills {@code {host}}, {@code {meetingid}} and {@code {passcode}} in the style's format with
	 * a passcode, or in the one without when the meeting has no passcode. With
	 * {@link AddressStyle#IP_ADDRESS} the bridge host is replaced by its IP address (kept as
	 * given when it cannot be resolved). A null style means the default style.
	 */
	public String getDialString(final String bridgeAddress, final Meeting meeting, final DialStyle dialStyle, final AddressStyle addressStyle)
	{
		// A null style means the built-in default style.
		final DialStyle style = dialStyle == null ? BuiltInDialStyles.getDefault() : dialStyle;
		// A passcode of only whitespace counts as none.
		final boolean hasPasscode = StringUtils.hasText(meeting.getPasscode());
		final String format = hasPasscode ? style.getFormatWithPasscode() : style.getFormatWithoutPasscode();
		// Only IP_ADDRESS triggers a lookup; any other style, or null, keeps the host exactly as
		// given.
		final String host = addressStyle == AddressStyle.IP_ADDRESS ? toIpAddress(bridgeAddress) : bridgeAddress;
		// For example, the format "{meetingid}.{passcode}@{host}" with meeting id 123, passcode
		// 4567 and host bridge gives "123.4567@bridge". A null host or meeting id leaves that
		// placeholder empty.
		return format.replace("{host}", nullToEmpty(host))
				.replace("{meetingid}", nullToEmpty(meeting.getMeetingId()))
				.replace("{passcode}", hasPasscode ? meeting.getPasscode() : "");
	}

	private static String toIpAddress(final String host)
	{
		// A literal address or null needs no lookup.
		if (host == null || InetAddresses.isInetAddress(host))
		{
			return host;
		}
		try
		{
			// The DNS lookup blocks while it runs; the first address found is used.
			return InetAddress.getByName(host).getHostAddress();
		}
		catch (final UnknownHostException e)
		{
			LOGGER.warn("Cannot resolve bridge {}, dialling it by name", host);
			return host;
		}
	}

	private static String nullToEmpty(final String value)
	{
		return value == null ? "" : value;
	}
}

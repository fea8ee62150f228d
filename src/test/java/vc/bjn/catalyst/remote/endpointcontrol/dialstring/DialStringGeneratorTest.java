package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Meeting;

class DialStringGeneratorTest
{
	private final DialStringGenerator generator = new DialStringGenerator();

	private static Meeting meeting(final String passcode)
	{
		final Meeting meeting = new Meeting();
		meeting.setMeetingId("1234567");
		meeting.setPasscode(passcode);
		return meeting;
	}

	@Test
	void passcodePicksTheFormatWithPasscodeAndIpStyleResolvesTheBridge()
	{
		final DialStyle style = BuiltInDialStyles.IP_PLUS.dialStyle;
		assertEquals("127.0.0.1##1234567#4321", generator.getDialString("localhost", meeting("4321"), style, AddressStyle.IP_ADDRESS));
		assertEquals("localhost##1234567#4321", generator.getDialString("localhost", meeting("4321"), style, null));
	}

	@Test
	void blankPasscodeAndMissingStyleGiveTheDefaultFormatWithoutPasscode()
	{
		final String expected = BuiltInDialStyles.getDefault().getFormatWithoutPasscode()
				.replace("{host}", "bridge.test").replace("{meetingid}", "1234567");
		assertEquals(expected, generator.getDialString("bridge.test", meeting(" "), null, AddressStyle.HOST_NAME));
		assertEquals(expected, generator.getDialString("bridge.test", meeting(null), null, null));
	}
}

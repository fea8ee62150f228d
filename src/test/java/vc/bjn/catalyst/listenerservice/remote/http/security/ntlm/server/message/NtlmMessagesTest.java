package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message.NegotiateFlag.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.AttributeValuePair;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

class NtlmMessagesTest {

    private static final int SIGN_IN_FLAGS = 0x0200B207; // Unicode, OEM, request target, NTLM, domain, workstation, always sign, version

    /** A Type-1 message as MS-NLMP lays it out, with the Version field and the given names. */
    private static String negotiate(final int flags, final String domain, final String workstation) {
        final ByteBuffer message = ByteBuffer.allocate(40 + domain.length() + workstation.length())
                .order(ByteOrder.LITTLE_ENDIAN);
        message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(flags);
        message.putShort((short) domain.length()).putShort((short) domain.length()).putInt(40);
        message.putShort((short) workstation.length()).putShort((short) workstation.length())
                .putInt(40 + domain.length());
        message.put(new byte[] {6, 1, (byte) 0xb1, 0x1d, 0, 0, 0, 0x0f});
        message.put((domain + workstation).getBytes(StandardCharsets.US_ASCII));
        return "NTLM " + Base64.getEncoder().encodeToString(message.array());
    }

    @Test
    void negotiationParsesAndChallengeSerializesAsSpecified() throws Exception {
        final NegotiationMessage negotiation = new NegotiationMessage(negotiate(SIGN_IN_FLAGS, "DOMAIN", "WS"));
        assertEquals(EnumSet.of(NTLMSSP_NEGOTIATE_UNICODE, NTLM_NEGOTIATE_OEM, NTLMSSP_REQUEST_TARGET,
                NTLMSSP_NEGOTIATE_NTLM, NTLMSSP_NEGOTIATE_OEM_DOMAIN_NAME_SUPPLIED,
                NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED, NTLMSSP_NEGOTIATE_ALWAYS_SIGN, NTLMSSP_NEGOTIATE_VERSION),
                negotiation.getNegotiateFlags());
        assertEquals("DOMAIN", negotiation.getDomainName());
        assertEquals("WS", negotiation.getWorkstationName());

        final ChallengeMessage challenge = new ChallengeMessage(negotiation);
        challenge.setTargetName("DOMAIN");
        challenge.getNegotiateFlags().addAll(EnumSet.of(NTLMSSP_NEGOTIATE_UNICODE, NTLMSSP_REQUEST_TARGET,
                NTLMSSP_NEGOTIATE_NTLM, NTLMSSP_TARGET_TYPE_DOMAIN, NTLMSSP_NEGOTIATE_TARGET_INFO,
                NTLMSSP_NEGOTIATE_VERSION));
        final byte[] serverChallenge = {1, 2, 3, 4, 5, 6, 7, 8};
        challenge.setServerChallenge(serverChallenge);
        challenge.getTargetInfo().add(new AttributeValuePair(2, "DOMAIN"));

        // MS-NLMP 2.2.1.2: fixed part of 56 bytes (with TargetInfoFields and Version), then the
        // target name and the AV_PAIR list ended by MsvAvEOL, Unicode since the client asked for it
        final byte[] name = "DOMAIN".getBytes(StandardCharsets.UTF_16LE);
        final ByteBuffer expected = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        expected.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        expected.putShort((short) 12).putShort((short) 12).putInt(56);
        expected.putInt(0x02810205).put(serverChallenge).putLong(0);
        expected.putShort((short) 20).putShort((short) 20).putInt(68);
        expected.put(new byte[] {6, 1, (byte) 0xb1, 0x1d, 0, 0, 0, 0x0f});
        expected.put(name).putShort((short) 2).putShort((short) 12).put(name).putInt(0);
        assertArrayEquals(expected.array(), challenge.serialize());
    }

    @Test
    void aWorkstationWithoutADomainIsReadFromItsOwnFields() throws Exception {
        final NegotiationMessage negotiation = new NegotiationMessage(negotiate(SIGN_IN_FLAGS & ~0x1000, "", "WS01"));
        assertEquals(null, negotiation.getDomainName());
        assertEquals("WS01", negotiation.getWorkstationName());
    }

    @Test
    void malformedNegotiationIsAParsingException() {
        // the domain flag is set, but the domain field is empty
        final ParsingException missingDomain = assertThrows(ParsingException.class,
                () -> new NegotiationMessage(negotiate(SIGN_IN_FLAGS, "", "WS")));
        assertInstanceOf(ParsingException.EmptyReference.class, missingDomain.getCause());

        // cut off after the message type
        final String truncated = "NTLM " + Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                        .put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(1).array());
        assertThrows(ParsingException.class, () -> new NegotiationMessage(truncated));
    }
}

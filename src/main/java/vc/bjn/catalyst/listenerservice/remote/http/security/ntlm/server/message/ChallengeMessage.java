/*
 * Builds the server's reply in the NTLM handshake and writes it out as little-endian bytes. It
 * keeps the client's NegotiationMessage, its own flag set, a target name, the server challenge and
 * the target-info pairs. Callers fill the flags and target info through their getters and set the
 * challenge before calling serialize, since the optional trailing blocks depend on flags already
 * present.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import com.google.common.io.BaseEncoding;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.data.codec.ByteArrayWriter;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.AttributeValuePair;

public class ChallengeMessage extends OutgoingNtlmMessage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChallengeMessage.class);

    private static final int MESSAGE_TYPE = 2;

    /**
     * Kept so that serialize picks the string charset from the client's negotiation flags, not
     * from this reply's flags.
     */
    private final NegotiationMessage negotiationMessage;
    private String targetName;
    /**
     * getNegotiateFlags returns this set itself, so callers add flags directly; the set supplies
     * the flags field and decides which optional blocks serialize appends.
     */
    private final Set<NegotiateFlag> negotiateFlags = new HashSet<>();
    private byte[] serverChallenge;
    /**
     * Written only when NTLMSSP_NEGOTIATE_TARGET_INFO is in the flag set.
     */
    private final List<AttributeValuePair> targetInfo = new ArrayList<>();

    public ChallengeMessage(final NegotiationMessage negotiationMessage) {
        super(ChallengeMessage.MESSAGE_TYPE);
        this.negotiationMessage = negotiationMessage;
    }

    public NegotiationMessage getNegotiationRequest() {
        return this.negotiationMessage;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public void setTargetName(final String targetName) {
        this.targetName = targetName;
    }

    public Set<NegotiateFlag> getNegotiateFlags() {
        return this.negotiateFlags;
    }

    public List<AttributeValuePair> getTargetInfo() {
        return this.targetInfo;
    }

    public byte[] getServerChallenge() {
        return this.serverChallenge;
    }

    public void setServerChallenge(final byte[] serverChallenge) {
        this.serverChallenge = serverChallenge;
    }

    @Override
    public byte[] serialize() {
        // The target name uses the charset that the client's flags select; the signature and
        // target info name their charsets explicitly.
        final Charset defaultCharset = getNegotiatedCharacterSet(this.negotiationMessage.getNegotiateFlags());
        try (final ByteArrayWriter writer = new ByteArrayWriter(ByteOrder.LITTLE_ENDIAN, defaultCharset)) {
            ChallengeMessage.LOGGER.trace("writing signature");
            writer.writeString(getSignature(), StandardCharsets.US_ASCII);

            ChallengeMessage.LOGGER.trace("writing message type");
            writer.writeInt(getMessageType());

            ChallengeMessage.LOGGER.trace("writing targetname reference");
            // The call order is the wire layout: signature, type, target name reference, flags,
            // challenge, a zero long, then the optional blocks, so reordering shifts every later
            // offset.
            writer.writeReference(this.targetName);

            ChallengeMessage.LOGGER.trace("writing negotiate flags");
            // These are this reply's own flags, which can differ from the flags the client
            // offered.
            writer.writeFlags(getNegotiateFlags(), NegotiateFlag.class);

            ChallengeMessage.LOGGER.trace("writing server challenge");
            writer.writeBytes(getServerChallenge());

            ChallengeMessage.LOGGER.trace("writing reserved");
            writer.writeLong(0);
            if (getNegotiateFlags().contains(NegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO)) {
                ChallengeMessage.LOGGER.trace("writing targetinfo avpairs reference");
                writer.writeReference(getTargetInfo(), StandardCharsets.UTF_16LE);
            }
            // Version block: two single bytes, a short written little-endian (7601 goes out low
            // byte first), three zero bytes and one final byte, eight bytes in all.
            if (getNegotiateFlags().contains(NegotiateFlag.NTLMSSP_NEGOTIATE_VERSION)) {
                ChallengeMessage.LOGGER.trace("writing version");
                writer.writeByte((byte) 0x06);
                writer.writeByte((byte) 0x01);
                writer.writeShort((short) 7601);
                writer.writeBytes(new byte[3]);
                writer.writeByte((byte) 0x0F);
            }

            ChallengeMessage.LOGGER.trace("serializing");
            return writer.serialize();
        }
    }

    @Override
    public String toString() {
        return "ChallengeMessage [negotiationMessage=" + this.negotiationMessage.toString() + ", targetName="
                + this.targetName + ", negotiateFlags=" + this.negotiateFlags + ", serverChallenge="
                + BaseEncoding.base16().encode(this.serverChallenge) + ", targetInfo=" + this.targetInfo
                + ", getSignature()=" + getSignature() + ", getMessageType()=" + getMessageType() + "]";
    }

}

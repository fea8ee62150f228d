/*
 * Parses the client's first NTLM message using the OEM charset. It checks the signature and type,
 * reads the flag bit field, and reads the domain and workstation names only when the matching
 * flags say they were sent. isTypeOfMessage lets a caller test a header's type before constructing
 * the message.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import java.util.Set;

import vc.bjn.catalyst.listenerservice.data.codec.ByteArrayParser;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

/**
 * The negotiation message is the first message received from the client and
 * indicates what forms of authentication the client is open to and/or capable
 * of handling.
 */
public class NegotiationMessage extends IncomingNtlmMessage {

    private static final int MESSAGE_TYPE = 1;

    private Set<NegotiateFlag> negotiateFlags;
    private String domainName;
    private String workstationName;

    public NegotiationMessage(final String headerValue) throws ParsingException {
        super(headerValue, NegotiationMessage.MESSAGE_TYPE, NtlmMessage.getOemCharset());
    }

    @Override
    protected void parse(final ByteArrayParser parser) throws ParsingException {

        final String signature = parser.readString(8);
        // A wrong signature or type throws the unchecked IllegalStateException, not
        // ParsingException.
        if (!getSignature().equals(signature)) {
            throw new IllegalStateException(
                    "Negotiation request should have signature == " + getSignature() + ", but was " + signature);
        }

        final int messageType = parser.readInt();
        if (messageType != getMessageType()) {
            throw new IllegalStateException(
                    "Negotiation request should have messageType == " + getMessageType() + ", but was " + messageType);
        }

        // This flag set decides which of the reference fields that follow are read or skipped.
        this.negotiateFlags = parser.readBitField(NegotiateFlag.class);

        if (this.negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_OEM_DOMAIN_NAME_SUPPLIED)) {
            // readReference yields a sub-parser over the referenced bytes; a missing reference
            // despite the flag arrives as EmptyReference and is rewrapped with a message.
            try (ByteArrayParser referenceReader = parser.readReference()) {
                this.domainName = referenceReader.readString();
            } catch (final ParsingException.EmptyReference reference) {
                throw new ParsingException(
                        "Client's Negotiation message indicated it would send us a domain name, but it didn't",
                        reference);
            }
        } else if (this.negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED)) {
            // The empty domain name fields still stand before the workstation's.
            parser.readLong();
        }

        // When this flag is set, the domain fields were already read or skipped above, so the
        // parser sits at the workstation fields.
        if (this.negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED)) {
            try (ByteArrayParser referenceReader = parser.readReference()) {
                this.workstationName = referenceReader.readString();
            } catch (final ParsingException.EmptyReference reference) {
                throw new ParsingException(
                        "Client's Negotiation message indicated it would send us a workstation name, but it didn't",
                        reference);
            }
        }

        parser.readLong();//reserved
    }

    public Set<NegotiateFlag> getNegotiateFlags() {
        return this.negotiateFlags;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public String getWorkstationName() {
        return this.workstationName;
    }

    public static boolean isTypeOfMessage(final String headerValue) {
        // Index 8 is the low byte of the little-endian type that follows the 8-byte signature; for
        // a negotiate message bytes 8 to 11 are 01 00 00 00, so it matches 1. A decoded value
        // shorter than nine bytes makes the index throw.
        return getHeaderValueBytes(headerValue)[8] == MESSAGE_TYPE;
    }

    @Override
    public String toString() {
        return "NegotiationMessage [negotiateFlag=" + this.negotiateFlags + ", domainName=" + this.domainName
                + ", workstationName=" + this.workstationName + ", getSignature()=" + getSignature()
                + ", getMessageType()=" + getMessageType() + "]";
    }

}

package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import com.google.common.io.BaseEncoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Common part of the NTLM messages (MS-NLMP): the "NTLMSSP\0" signature and the message type.
 */
public abstract class NtlmMessage {

    /** The encoding of NTLM messages in HTTP headers. */
    protected static final BaseEncoding BASE64 = BaseEncoding.base64();

    /**
     * Eight characters including the trailing NUL; every NTLM message starts with them.
     */
    private static final String SIGNATURE = "NTLMSSP\0";

    private final int messageType;

    protected NtlmMessage(final int messageType) {
        this.messageType = messageType;
    }

    /**
     * The character set of strings before Unicode is negotiated. The client's OEM code page is not
     * known here, so this is its common ASCII part.
     */
    public static Charset getOemCharset() {
        // Characters outside ASCII cannot be represented in this charset.
        return StandardCharsets.US_ASCII;
    }

    public String getSignature() {
        return NtlmMessage.SIGNATURE;
    }

    public int getMessageType() {
        return this.messageType;
    }

    /**
     * UTF-16LE when the flags include NTLMSSP_NEGOTIATE_UNICODE, the OEM character set otherwise.
     */
    protected Charset getNegotiatedCharacterSet(final Set<NegotiateFlag> negotiateFlags) {
        // For example, "AB" takes 4 bytes in UTF-16LE but 2 in ASCII, so lengths in the message
        // depend on this choice.
        return negotiateFlags.contains(NegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE) ? StandardCharsets.UTF_16LE
                : NtlmMessage.getOemCharset();
    }
}

package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

/**
 * An NTLM message this server sends.
 */
public abstract class OutgoingNtlmMessage extends NtlmMessage {

    /**
     * Each subclass passes its own NTLM message type to the superclass constructor.
     */
    protected OutgoingNtlmMessage(final int messageType) {
        super(messageType);
    }

    /** The message's bytes, as MS-NLMP lays them out. */
    public abstract byte[] serialize();
}

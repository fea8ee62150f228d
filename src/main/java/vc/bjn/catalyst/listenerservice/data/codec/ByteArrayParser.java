package vc.bjn.catalyst.listenerservice.data.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Set;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

/**
 * Reads binary messages front to back in the given byte order; strings are decoded in the given
 * character set and their lengths are counted in bytes. Reading past the end throws
 * {@link ParsingException}.
 */
public class ByteArrayParser implements AutoCloseable {

    private final ByteBuffer buffer;
    private final Charset charset;

    public ByteArrayParser(final byte[] bytes, final ByteOrder byteOrder, final Charset charset) {
        // wrap does not copy the array. Offsets in readReference count from the start of this
        // array, so for a parser that readReference made, they count from the start of the
        // referenced bytes.
        this.buffer = ByteBuffer.wrap(bytes).order(byteOrder);
        this.charset = charset;
    }

    public int getPosition() {
        return buffer.position();
    }

    public int getLength() {
        return buffer.limit();
    }

    public byte[] readBytes(final int length) throws ParsingException {
        // Negative lengths throw too, and a failed read leaves the position where it was: with 4
        // bytes left, readBytes(5) throws and the 4 bytes can still be read.
        if (length < 0 || length > buffer.remaining()) {
            throw new ParsingException("Cannot read " + length + " bytes at position " + buffer.position() + " of "
                    + buffer.limit());
        }
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    public int readInt() throws ParsingException {
        // Decoded from a copy in this parser's byte order; in little-endian order the bytes 01 00
        // 00 00 give 1.
        return ByteBuffer.wrap(readBytes(Integer.BYTES)).order(buffer.order()).getInt();
    }

    public long readLong() throws ParsingException {
        return ByteBuffer.wrap(readBytes(Long.BYTES)).order(buffer.order()).getLong();
    }

    /** Reads one byte as a character. */
    public char readChar() throws ParsingException {
        return readString(1).charAt(0);
    }

    public String readString(final int length) throws ParsingException {
        return new String(readBytes(length), charset);
    }

    /** Reads the rest of the bytes as a string. */
    public String readString() throws ParsingException {
        return readString(buffer.remaining());
    }

    /** Reads a 32-bit field in which bit n stands for the constant with ordinal n. */
    public <E extends Enum<E>> Set<E> readBitField(final Class<E> type) throws ParsingException {
        final int bits = readInt();
        final Set<E> set = EnumSet.noneOf(type);
        for (final E constant : type.getEnumConstants()) {
            // The ordinal check stops constants 32 and above from matching, because Java masks an
            // int shift to 5 bits and 1 << 32 would test bit 0. Example: bits 0x5 give the
            // constants with ordinals 0 and 2.
            if (constant.ordinal() < Integer.SIZE && (bits & (1 << constant.ordinal())) != 0) {
                set.add(constant);
            }
        }
        return set;
    }

    /**
     * Reads a reference (length u16, maximum length u16, offset u32 from the start of the message) and
     * returns a parser over the bytes it points at.
     *
     * @throws ParsingException.EmptyReference if the reference has length 0
     */
    public ByteArrayParser readReference() throws ParsingException {
        final ByteBuffer header = ByteBuffer.wrap(readBytes(8)).order(buffer.order());
        // The length is read unsigned, so FF FF gives 65535. The offset is read signed, so offsets
        // of 2^31 or more come out negative and are rejected below.
        final int length = Short.toUnsignedInt(header.getShort());
        header.getShort(); // maximum length
        final int offset = header.getInt();
        // A subtype of its own, so callers can treat an absent field apart from one that points
        // outside the message.
        if (length == 0) {
            throw new ParsingException.EmptyReference("Empty reference at position " + (buffer.position() - 8));
        }
        // Checked against the whole message, not the current position, because a reference may
        // point before or after its header.
        if (offset < 0 || offset + length > buffer.limit()) {
            throw new ParsingException("Reference to bytes " + offset + "+" + length + " lies outside the message of "
                    + buffer.limit());
        }
        final byte[] referenced = new byte[length];
        // The copy gives the new parser its own position, starting at 0, independent of this one.
        System.arraycopy(buffer.array(), offset, referenced, 0, length);
        return new ByteArrayParser(referenced, buffer.order(), charset);
    }

    @Override
    public void close() {
        // nothing to release
    }
}

package vc.bjn.catalyst.listenerservice.data.codec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec.AttributeValuePair;

/**
 * Builds binary messages front to back in the given byte order; strings are encoded in the given
 * character set unless another is named. A reference writes an 8-byte header (length u16, maximum
 * length u16, offset u32) in place, and its bytes are appended after everything else written, in
 * the order the references were written.
 */
public class ByteArrayWriter implements AutoCloseable {

    private final ByteOrder byteOrder;
    private final Charset charset;
    /**
     * Everything written directly, including the 8 zero bytes that stand for each reference header
     * until serialize fills them in.
     */
    private final ByteArrayOutputStream fixedPart = new ByteArrayOutputStream();
    /**
     * These two lists run in parallel: entry i holds the header position and the bytes of the ith
     * reference.
     */
    private final List<Integer> referencePositions = new ArrayList<>();
    private final List<byte[]> referencedBytes = new ArrayList<>();

    public ByteArrayWriter(final ByteOrder byteOrder, final Charset charset) {
        this.byteOrder = byteOrder;
        this.charset = charset;
    }

    public void writeBytes(final byte[] bytes) {
        fixedPart.write(bytes, 0, bytes.length);
    }

    public void writeByte(final byte value) {
        fixedPart.write(value);
    }

    public void writeShort(final short value) {
        writeBytes(allocate(Short.BYTES).putShort(value).array());
    }

    public void writeInt(final int value) {
        writeBytes(allocate(Integer.BYTES).putInt(value).array());
    }

    public void writeLong(final long value) {
        writeBytes(allocate(Long.BYTES).putLong(value).array());
    }

    /** Writes the character in this writer's character set (one byte in single-byte sets). */
    public void writeChar(final char value) {
        writeString(String.valueOf(value));
    }

    /** Writes nothing for null. */
    public void writeString(final String value) {
        writeString(value, charset);
    }

    /** Writes nothing for null. */
    public void writeString(final String value, final Charset stringCharset) {
        if (value != null) {
            writeBytes(value.getBytes(stringCharset));
        }
    }

    /** Writes a reference to the string in this writer's character set; null gives an empty reference. */
    public void writeReference(final String value) {
        writeReference(value == null ? new byte[0] : value.getBytes(charset));
    }

    /** Writes a reference to the pairs, each as id u16, length u16 and value, ended by an end-of-list pair. */
    public void writeReference(final List<AttributeValuePair> pairs, final Charset valueCharset) {
        final ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (final AttributeValuePair pair : pairs) {
            final byte[] value = pair.getValue().getBytes(valueCharset);
            // The id and the byte length are narrowed to 16 bits; a 70000-byte value writes a
            // length of 4464.
            list.write(allocate(4).putShort((short) pair.getId()).putShort((short) value.length).array(), 0, 4);
            list.write(value, 0, value.length);
        }
        // Four zero bytes form the end-of-list pair: id 0, length 0.
        list.write(new byte[4], 0, 4);
        writeReference(list.toByteArray());
    }

    /** Writes a 32-bit field in which bit n stands for the constant with ordinal n. */
    public <E extends Enum<E>> void writeFlags(final Set<E> flags, final Class<E> type) {
        int bits = 0;
        for (final E flag : flags) {
            // Java uses only the low 5 bits of an int shift count, so ordinal 33 sets bit 1.
            bits |= 1 << flag.ordinal();
        }
        writeInt(bits);
    }

    /**
     * Leaves the writer unchanged, so calling it again returns the same bytes.
     */
    public byte[] serialize() {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final byte[] fixed = fixedPart.toByteArray();
        final ByteBuffer headers = ByteBuffer.wrap(fixed).order(byteOrder);
        // Referenced bytes follow the fixed part back to back, in write order. Example: with 40
        // fixed bytes and references of 10 and 6 bytes, the offsets are 40 and 50 and the message
        // is 56 bytes long.
        int offset = fixed.length;
        for (int i = 0; i < referencedBytes.size(); i++) {
            final int length = referencedBytes.get(i).length;
            headers.position(referencePositions.get(i));
            // Length and maximum length are written equal, each narrowed to 16 bits.
            headers.putShort((short) length).putShort((short) length).putInt(offset);
            offset += length;
        }
        message.write(fixed, 0, fixed.length);
        referencedBytes.forEach(bytes -> message.write(bytes, 0, bytes.length));
        return message.toByteArray();
    }

    @Override
    public void close() {
        // nothing to release
    }

    private void writeReference(final byte[] bytes) {
        // The position is taken before writeLong, so it marks where the header's 8 placeholder
        // bytes begin.
        referencePositions.add(fixedPart.size());
        referencedBytes.add(bytes);
        writeLong(0);
    }

    private ByteBuffer allocate(final int size) {
        return ByteBuffer.allocate(size).order(byteOrder);
    }
}

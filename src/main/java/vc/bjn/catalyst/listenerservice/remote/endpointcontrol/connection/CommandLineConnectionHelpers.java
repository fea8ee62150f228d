package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.springframework.util.FastByteArrayOutputStream;

public final class CommandLineConnectionHelpers {

    private CommandLineConnectionHelpers() {
        super();
    }

    /**
     * Read bytes from an input stream in chunks until the data read so far
     * ends with the terminator, or the end of the stream is reached.
     * <p>
     * Bytes of the last chunk read are all returned, so the result may not
     * end exactly at the terminator if more data arrived in the same chunk.
     * </p>
     * @param inputStream Stream to read from
     * @param terminator Pattern to read until, or null to read until end of
     *      input stream
     * @return Output received from input stream, as bytes
     * @throws IOException If an I/O error occurs
     */
    public static byte[] readUntilTerminator(InputStream inputStream, byte[] terminator) throws IOException {
        // The terminator is copied so the caller cannot change it while reading is in progress.
        final ByteBuffer terminatorBuffer;
        if (terminator == null) {
            terminatorBuffer = null;
        } else {
            terminatorBuffer = ByteBuffer.wrap(Arrays.copyOf(terminator, terminator.length));
        }

        try (final FastByteArrayOutputStream replyBuffer = new FastByteArrayOutputStream()) {
            final byte[] chunk = new byte[4096];
            int chunkSize;

            while ((chunkSize = inputStream.read(chunk, 0, chunk.length)) != -1) {
                replyBuffer.write(chunk, 0, chunkSize);

                if (terminatorBuffer == null) {
                    continue; // no termination condition, read until end of input
                }

                // The whole reply so far is checked against the terminator after each chunk. This
                // catches a terminator that is split across two reads.
                byte[] partialReply = replyBuffer.toByteArrayUnsafe();
                if (partialReply.length < terminatorBuffer.limit()) {
                    continue; // not enough data yet to contain the terminator
                }
                // Compares only the last terminator-length bytes. ByteBuffer.equals compares the
                // remaining bytes of both buffers.
                ByteBuffer endOfBuffer = ByteBuffer.wrap(partialReply, (partialReply.length - terminatorBuffer.limit()), terminatorBuffer.limit());

                if (endOfBuffer.equals(terminatorBuffer)) {
                    break;
                }
            }

            // Reached on a terminator match or at end of stream. In the second case the reply may
            // lack the terminator, or be empty.
            return replyBuffer.toByteArrayUnsafe();
        }
    }

}

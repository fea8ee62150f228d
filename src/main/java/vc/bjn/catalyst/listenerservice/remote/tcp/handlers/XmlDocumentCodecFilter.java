package vc.bjn.catalyst.listenerservice.remote.tcp.handlers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.memory.Buffers;
import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the bytes of a TCP stream into one {@link Document} per XML document, and written
 * {@code Document}s into bytes. A document ends where its root element closes; bytes after it
 * start the next one. A document that is not well-formed fails the read, and Grizzly closes the
 * connection.
 */
public class XmlDocumentCodecFilter extends BaseFilter {

    @Override
    public NextAction handleRead(final FilterChainContext ctx) throws IOException {
        final Buffer input = ctx.getMessage();
        // The document ends at end; -1 means it is not complete yet.
        final int end = findDocumentEnd(input);
        if (end < 0) {
            // keep the bytes until the rest of the document arrives
            return ctx.getStopAction(input);
        }
        // split leaves input holding the document and returns the bytes after it. When the
        // document fills the buffer exactly, there is nothing to split.
        final Buffer remainder = end < input.limit() ? input.split(end) : null;
        final byte[] bytes = new byte[input.remaining()];
        input.get(bytes);
        // The bytes have been copied out, so the buffer can be released before parsing.
        input.tryDispose();
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // no DOCTYPE, so no external entities from what a peer sends
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // reports errors by throwing only, without printing them
            builder.setErrorHandler(new DefaultHandler());
            // Later filters get a Document, not bytes.
            ctx.setMessage(builder.parse(new ByteArrayInputStream(bytes)));
        } catch (final Exception e) {
            throw new IOException("Received XML document is not well-formed", e);
        }
        // the chain runs this filter again for the bytes after the document
        return remainder == null ? ctx.getInvokeAction() : ctx.getInvokeAction(remainder);
    }

    @Override
    public NextAction handleWrite(final FilterChainContext ctx) throws IOException {
        final Document document = ctx.getMessage();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Default Transformer settings decide the output encoding and the XML declaration.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(bytes));
        } catch (final Exception e) {
            throw new IOException("Failed to write XML document", e);
        }
        // The bytes are wrapped in a Grizzly Buffer, because the filters below this one write
        // Buffers.
        ctx.setMessage(Buffers.wrap(ctx.getMemoryManager(), bytes.toByteArray()));
        return ctx.getInvokeAction();
    }

    /**
     * The position just after the end tag of the first document's root element, or -1 when the
     * buffer does not hold it yet. Skips the prolog, comments, CDATA sections and quoted
     * attribute values.
     */
    private static int findDocumentEnd(final Buffer buffer) {
        final int limit = buffer.limit();
        int depth = 0;
        int i = buffer.position();
        while (true) {
            // Text between tags is skipped by looking for the next '<'.
            i = indexOf(buffer, "<", i, limit);
            if (i < 0) {
                return -1;
            }
            final int close;
            // Processing instructions and the XML declaration do not change the depth.
            if (startsWith(buffer, "<?", i, limit)) {
                close = end(indexOf(buffer, "?>", i, limit), 2);
            } else if (startsWith(buffer, "<!--", i, limit)) {
                close = end(indexOf(buffer, "-->", i, limit), 3);
            } else if (startsWith(buffer, "<![CDATA[", i, limit)) {
                close = end(indexOf(buffer, "]]>", i, limit), 3);
            } else {
                // Element tags, end tags and "<!" declarations such as DOCTYPE. tagEnd returns -1
                // while the '>' has not arrived.
                close = tagEnd(buffer, i, limit);
                // An end tag closes one level.
                if (close > 0 && buffer.get(i + 1) == '/') {
                    depth--;
                } else if (close > 0 && buffer.get(close - 2) != '/' && buffer.get(i + 1) != '!') {
                    depth++;
                }
                // Depth 0 after an element tag means the root has closed. For example, in
                // "<a><b/></a><c>" this returns 11, the position just after "</a>". A self-closing
                // root such as "<a/>" ends at once.
                if (close > 0 && depth <= 0 && buffer.get(i + 1) != '!') {
                    return close;
                }
            }
            // A comment, CDATA section or tag that is cut off means the document is not complete.
            if (close < 0) {
                return -1;
            }
            i = close;
        }
    }

    /** The position after the '>' closing the tag at start, skipping quoted values, or -1. */
    private static int tagEnd(final Buffer buffer, final int start, final int limit) {
        byte quote = 0;
        for (int i = start + 1; i < limit; i++) {
            final byte b = buffer.get(i);
            if (quote != 0) {
                // Inside a quoted value, only the matching quote ends it. For example, in <a
                // x="1>2"> the tag ends at the last '>'.
                quote = b == quote ? 0 : quote;
            } else if (b == '"' || b == '\'') {
                quote = b;
            } else if (b == '>') {
                return i + 1;
            }
        }
        return -1;
    }

    private static int end(final int found, final int length) {
        // found is a start position, so the end lies length bytes later; -1 passes through.
        return found < 0 ? -1 : found + length;
    }

    private static boolean startsWith(final Buffer buffer, final String text, final int at, final int limit) {
        // A match that would run past limit counts as no match, so a partial "<!--" at the end of
        // the buffer is not taken for a comment.
        if (at + text.length() > limit) {
            return false;
        }
        for (int k = 0; k < text.length(); k++) {
            // Compares bytes with chars, so text must be ASCII.
            if (buffer.get(at + k) != text.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(final Buffer buffer, final String text, final int from, final int limit) {
        for (int i = from; i + text.length() <= limit; i++) {
            if (startsWith(buffer, text, i, limit)) {
                return i;
            }
        }
        return -1;
    }
}

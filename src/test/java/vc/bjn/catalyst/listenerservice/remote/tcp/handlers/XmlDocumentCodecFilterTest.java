package vc.bjn.catalyst.listenerservice.remote.tcp.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.w3c.dom.Document;

import vc.bjn.catalyst.listenerservice.config.TcpServerConfig;

/**
 * The TCP server of {@link TcpServerConfig} with one handler that records each document's root
 * element and answers with a document named after it.
 */
class XmlDocumentCodecFilterTest {

    private static final int PORT = 18336;

    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    private static AnnotationConfigApplicationContext context;

    public static class ReplyingHandler extends TcpHandlerBean {
        @Override
        public NextAction handleRead(final FilterChainContext ctx) throws IOException {
            final Document document = ctx.getMessage();
            final String name = document.getDocumentElement().getTagName();
            RECEIVED.add(name);
            try {
                final Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                reply.appendChild(reply.createElement("re-" + name));
                ctx.write(reply);
            } catch (final Exception e) {
                throw new IOException(e);
            }
            return ctx.getStopAction();
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("test", Collections.singletonMap("tcp.server.port", PORT)));
        context.register(TcpServerConfig.class, ReplyingHandler.class);
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static String readUntil(final InputStream in, final String end) throws Exception {
        final StringBuilder text = new StringBuilder();
        while (!text.toString().contains(end)) {
            final int b = in.read();
            if (b < 0) {
                break;
            }
            text.append((char) b);
        }
        return text.toString();
    }

    @Test
    void documentsAreDecodedOneByOneAndRepliesEncoded() throws Exception {
        RECEIVED.clear();
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            socket.setSoTimeout(5000);
            final OutputStream out = socket.getOutputStream();
            // two documents in one write, then one split over two writes
            out.write("<?xml version=\"1.0\"?><!-- hello --><ping/>\n<a x=\"1>2\"><b/><![CDATA[</a>]]></a><c>"
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(200);
            out.write("text</c>".getBytes(StandardCharsets.UTF_8));
            out.flush();

            final String replies = readUntil(socket.getInputStream(), "<re-c/>");
            assertTrue(replies.matches("(?s).*<re-ping/>.*<re-a/>.*<re-c/>"), replies);
        }
        assertEquals(List.of("ping", "a", "c"), RECEIVED);
    }

    @Test
    void malformedDocumentClosesTheConnection() throws Exception {
        RECEIVED.clear();
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("<a><b></a></b>".getBytes(StandardCharsets.UTF_8));
            assertEquals(-1, socket.getInputStream().read());
        }
        assertEquals(List.of(), RECEIVED);
    }
}

package vc.bjn.catalyst.listenerservice.remote.tcp.handlers;

import org.glassfish.grizzly.filterchain.BaseFilter;

/**
 * A filter of the TCP server's chain, after {@link XmlDocumentCodecFilter}: its {@code handleRead}
 * gets one {@link org.w3c.dom.Document} per message, and a {@code Document} it writes with
 * {@code ctx.write} goes out as XML.
 */
public abstract class TcpHandlerBean extends BaseFilter {
}

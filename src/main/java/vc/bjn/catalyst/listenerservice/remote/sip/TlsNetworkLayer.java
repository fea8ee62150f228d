/*
 * Supplies the SIP stack's sockets. Plain TCP and UDP sockets are built directly, and TLS sockets
 * come from the SSLContext that setSipStack stores. setSipStack must run before any createSSL
 * call, since both TLS methods use that stored context. A missing context fails inside setSipStack
 * with IllegalStateException rather than on the first TLS connection.
 */
package vc.bjn.catalyst.listenerservice.remote.sip;

import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.SipStackImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The SIP stack's sockets, with TLS from the {@link SSLContext} found in the stack options under
 * {@code "<this class's name>:sslContext"}. JAIN-SIP creates it by name and then calls
 * {@link #setSipStack}.
 */
public class TlsNetworkLayer implements NetworkLayer {

    /**
     * Null until setSipStack sets it. The two TLS factory methods would throw NullPointerException
     * if called before then.
     */
    private SSLContext sslContext;

    @Override
    public void setSipStack(final SipStackImpl sipStack) {
        // The value is cast, so any object of another type under this key fails here with
        // ClassCastException.
        this.sslContext = (SSLContext) NonStupidProperties.getObject(sipStack.getConfigurationProperties(),
                TlsNetworkLayer.class.getName() + ":sslContext");
        if (this.sslContext == null) {
            throw new IllegalStateException("No SSLContext in the SIP stack options");
        }
    }

    @Override
    public ServerSocket createServerSocket(final int port, final int backlog, final InetAddress bindAddress)
            throws IOException {
        return new ServerSocket(port, backlog, bindAddress);
    }

    @Override
    public SSLServerSocket createSSLServerSocket(final int port, final int backlog, final InetAddress bindAddress)
            throws IOException {
        // The cast holds because an SSLContext's server socket factory makes SSLServerSocket
        // instances carrying the context's keys and protocols.
        return (SSLServerSocket) this.sslContext.getServerSocketFactory().createServerSocket(port, backlog,
                bindAddress);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException {
        return new Socket(address, port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress myAddress)
            throws IOException {
        // Local port 0 lets the operating system pick an ephemeral port.
        return createSocket(address, port, myAddress, 0);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress myAddress,
            final int myPort) throws IOException {
        // With no local address the socket binds to any local address and an ephemeral port.
        // Otherwise it binds to myAddress and myPort before connecting.
        return myAddress == null ? new Socket(address, port) : new Socket(address, port, myAddress, myPort);
    }

    @Override
    public SSLSocket createSSLSocket(final InetAddress address, final int port) throws IOException {
        return (SSLSocket) this.sslContext.getSocketFactory().createSocket(address, port);
    }

    @Override
    public SSLSocket createSSLSocket(final InetAddress address, final int port, final InetAddress myAddress)
            throws IOException {
        // Port 0 again leaves the choice of local port to the operating system.
        return (SSLSocket) this.sslContext.getSocketFactory().createSocket(address, port, myAddress, 0);
    }

    @Override
    public DatagramSocket createDatagramSocket() throws SocketException {
        // Bound to the wildcard address and an ephemeral port.
        return new DatagramSocket();
    }

    @Override
    public DatagramSocket createDatagramSocket(final int port, final InetAddress laddr) throws SocketException {
        return new DatagramSocket(port, laddr);
    }
}

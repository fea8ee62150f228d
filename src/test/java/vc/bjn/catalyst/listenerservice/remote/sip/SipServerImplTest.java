package vc.bjn.catalyst.listenerservice.remote.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.listenerservice.CommandPath;

class SipServerImplTest {

    @Test
    void incomingRequestReachesRegisteredListener() throws Exception {
        final CompletableFuture<Request> received = new CompletableFuture<>();
        CommandPath.get().bean(SipServer.class).registerListener(new SipListener() {
            @Override
            public void processRequest(final RequestEvent event) {
                received.complete(event.getRequest());
            }

            @Override
            public void processResponse(final ResponseEvent event) {
            }

            @Override
            public void processTimeout(final TimeoutEvent event) {
            }

            @Override
            public void processIOException(final IOExceptionEvent event) {
            }

            @Override
            public void processTransactionTerminated(final TransactionTerminatedEvent event) {
            }

            @Override
            public void processDialogTerminated(final DialogTerminatedEvent event) {
            }
        });

        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            final String options = "OPTIONS sip:listener@127.0.0.1:5060 SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK-options-1\r\n"
                    + "Max-Forwards: 70\r\n"
                    + "From: <sip:tester@127.0.0.1>;tag=t1\r\n"
                    + "To: <sip:listener@127.0.0.1>\r\n"
                    + "Call-ID: options-1@127.0.0.1\r\n"
                    + "CSeq: 1 OPTIONS\r\n"
                    + "Content-Length: 0\r\n\r\n";
            final byte[] bytes = options.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 5060));

            final Request request = received.get(10, TimeUnit.SECONDS);
            assertEquals(Request.OPTIONS, request.getMethod());
            assertEquals("options-1@127.0.0.1", ((CallIdHeader) request.getHeader("Call-ID")).getCallId());
        }
    }
}

package vc.bjn.catalyst.listenerservice.remote.sip;

import java.util.TooManyListenersException;

import javax.sip.SipListener;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * The SIP stack this service runs, with the factories for building messages and the hook that
 * hands incoming SIP to a listener.
 */
public interface SipServer {

    /**
     * Builds SIP requests and responses; the two factories below build their headers and
     * addresses.
     */
    MessageFactory getMessageFactory();

    HeaderFactory getHeaderFactory();

    AddressFactory getAddressFactory();

    /**
     * Sends every incoming request and response to the listener. The stack takes one listener.
     */
    void registerListener(SipListener listener) throws TooManyListenersException;
}

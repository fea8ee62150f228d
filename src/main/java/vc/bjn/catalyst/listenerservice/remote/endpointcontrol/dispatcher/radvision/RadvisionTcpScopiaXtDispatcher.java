/*
 * Controls a Scopia XT endpoint over a TCP socket using ASCII "AT" command messages. It can dial,
 * hang up, read call and mute state, set mute, and point the endpoint's management server at this
 * host for calendar push. Each session comes from connect, which opens the socket and sends the
 * protocol-initialization message, and ends in disconnect, which sends the end-protocol message
 * before closing. Requests pass through sendMessages one at a time, in order. dial and
 * pushMeetings hold one connection across all their exchanges, while the other operations use
 * overloads that open and close a session per batch. A reply that fails to parse, or that parses
 * as an error message, becomes an ExternalSystemResponseException and stops the rest of the batch.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SocketConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

@Component
@Profile("default")
public class RadvisionTcpScopiaXtDispatcher extends AbstractDispatcher {
  /**
   * Sent as the call/line field of MAKE_A_CALL and as both the call id and interface id of
   * DISCONNECT_A_CALL.
   */
  private static final String LINE_NUMBER = "1";
  private static final String CALL_TYPE_AUDIO_VIDEO = "8";
  /**
   * DIAL_* values go into the MAKE_A_CALL protocol field; STATUS_* values are matched against the
   * first character of GET_CONNECTION_STATUS data.
   */
  private static final String DIAL_SIP = "6";
  private static final String DIAL_H323 = "1";
  private static final String STATUS_SIP = "1";
  private static final String STATUS_H323 = "5";
  /**
   * Compared with characters two and three of the connection-status data; any other value counts
   * as an active call.
   */
  private static final String CALL_STATUS_IDLE = "02";
  private static final String MIC_MUTED = "1";
  private static final String MIC_UNMUTED = "0";

  /* 10 zeros as string */
  private static final String RESERVED_10 = StringUtils.repeat('0', 10);

  /**
   * Both protocol messages are built once and only serialized on use; INITIALIZE_PROTOCOL carries
   * "F" as its data.
   */
  private static final ScopiaMessage INITIALIZE_PROTOCOL =
      new ScopiaMessage(MessageTypes.Initialization.INIT_PROTOCOL, "F");
  private static final ScopiaMessage END_PROTOCOL =
      new ScopiaMessage(MessageTypes.Initialization.END_PROTOCOL);

  /**
   * A connection is taken from this provider on every connect, and disconnect closes it
   * afterwards.
   */
  @Autowired private Provider<SocketConnection> socketConnectionProvider;
  /**
   * Empty by default; a blank value makes pushMeetings use the local host address instead.
   */
  @Value("${tcp.server.host:}") private String tcpServerHost;

  @Override
  public void dial(Endpoint endpoint, String dialString) throws ExternalSystemException {
    // The status check and the dial share one session, so both exchanges happen between a single
    // init/end pair.
    SocketConnection connection = connect(endpoint);
    try {
      // check call status; dial only if no call active
      ScopiaMessage callStatusRequest =
          new ScopiaMessage(MessageTypes.CallControl.GET_CONNECTION_STATUS);
      ScopiaMessage callStatusResponse = sendMessage(endpoint, connection, callStatusRequest);
      // When a call is already active, dial returns without sending anything and without
      // signalling that it skipped the call.
      if (!isCallActive(callStatusResponse)) {
        String call = LINE_NUMBER;
        String callType = CALL_TYPE_AUDIO_VIDEO;
        // For example, an endpoint with no configured protocol whose status data starts with "1"
        // is dialed with "6", and one whose data starts with "5" is dialed with "1".
        String signalingProtocol =
            (getSignalingProtocol(endpoint, callStatusResponse) == SignalingProtocol.SIP ? DIAL_SIP
                : DIAL_H323);
        ScopiaMessage dialRequest = new ScopiaMessage(MessageTypes.CallControl.MAKE_A_CALL, call,
            callType, signalingProtocol, dialString);
        // The dial reply is discarded; only an error reply or a parse failure has any effect, by
        // throwing.
        sendMessages(endpoint, connection, dialRequest);
      }

    } finally {
      disconnect(connection);
    }
  }

  @Override
  public void hangUp(Endpoint endpoint) throws ExternalSystemException {
    String callId = LINE_NUMBER;
    String interfaceId = LINE_NUMBER;
    ScopiaMessage hangUpRequest =
        new ScopiaMessage(MessageTypes.CallControl.DISCONNECT_A_CALL, callId, interfaceId);
    sendMessage(endpoint, hangUpRequest);
  }

  @Override
  public CallState getCallState(Endpoint endpoint) throws ExternalSystemException {
    CallState callState = new CallState();

    ScopiaMessage callStatusRequest =
        new ScopiaMessage(MessageTypes.CallControl.GET_CONNECTION_STATUS);
    ScopiaMessage microphoneMuteStatusRequest =
        new ScopiaMessage(MessageTypes.ControlAndIndication.GET_MUTE);

    // Both requests go over one session, and the replies come back in request order, so index 0 is
    // the status reply and index 1 is the mute reply.
    List<ScopiaMessage> responses =
        sendMessages(endpoint, callStatusRequest, microphoneMuteStatusRequest);
    ScopiaMessage callStatusResponse = responses.get(0);
    ScopiaMessage microphoneMuteResponse = responses.get(1);

    callState.setCallActive(isCallActive(callStatusResponse));
    // Only data exactly equal to "1" counts as muted; "0", an empty string or null all read as
    // unmuted.
    callState.setMicrophoneMuted(MIC_MUTED.equals(microphoneMuteResponse.getMessageData()));

    return callState;
  }

  @Override
  public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
      throws ExternalSystemException {
    String desiredMuteState = (shouldMute ? MIC_MUTED : MIC_UNMUTED);
    ScopiaMessage muteRequest =
        new ScopiaMessage(MessageTypes.ControlAndIndication.SET_MUTE, desiredMuteState);
    sendMessage(endpoint, muteRequest);
  }

  @Override
  public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
      boolean force) throws ExternalSystemException {
    // Only ENABLED turns push on; a null or any other mode leaves only the reset message to be
    // sent.
    boolean enableCalendarPush = (CalendarPushMode.ENABLED == endpoint.getCalendarPushMode());
    // Used as the second field of both management-configuration messages.
    String manualIpAddress = "0";

    Collection<ScopiaMessage> requestMessages = new ArrayList<>();

    // always reset the management server address to 000.000.000.000 first
    requestMessages.add(new ScopiaMessage(
        MessageTypes.RemoteAccessConfiguration.SET_SCOPIA_MANAGEMENT_CONFIGURATION, "G",
        manualIpAddress, serializeIpAddress(InetAddresses.fromInteger(0)), RESERVED_10));

    SocketConnection connection = connect(endpoint);
    try {
      // if calendar push is enabled, configure this server's IP address as management server
      if (enableCalendarPush) {
        // configured TCP server host, falling back to the local host
        InetAddress sleeperCellHostname = null;
        try {
          sleeperCellHostname = StringUtils.isNotBlank(tcpServerHost)
              ? InetAddress.getByName(tcpServerHost) : LocalHostResolver.getLocalHost();
        } catch (UnknownHostException e) {
          // A host name that cannot be resolved also falls back to the local host rather than
          // failing the push.
          sleeperCellHostname = LocalHostResolver.getLocalHost();
        }
        String sleeperCellIpAddress = serializeIpAddress(sleeperCellHostname);

        requestMessages.add(new ScopiaMessage(
            MessageTypes.RemoteAccessConfiguration.SET_SCOPIA_MANAGEMENT_CONFIGURATION, "G",
            manualIpAddress, sleeperCellIpAddress, RESERVED_10));
      }
      // The reset always goes first, and the real address follows in the same session; when push
      // is disabled, the endpoint is left with the all-zero address.
      sendMessages(endpoint, connection, requestMessages.toArray(new ScopiaMessage[0]));
    } finally {
      disconnect(connection);
    }

    // Returns true whenever no exception was thrown, whatever list of meetings was passed in.
    return true;
  }

  private static boolean isCallActive(ScopiaMessage connectionStatusResponse) {
    // Example: data "502" gives "02", which means idle, so the result is false. Data shorter than
    // three characters throws StringIndexOutOfBoundsException.
    String callStatus = connectionStatusResponse.getMessageData().substring(1, 3);
    return !CALL_STATUS_IDLE.equals(callStatus);
  }

  private static SignalingProtocol getSignalingProtocol(Endpoint endpoint,
      ScopiaMessage callStatusResponse) {
    // A configured protocol on the endpoint takes precedence, and in that case the status reply is
    // not read at all.
    if (endpoint.getSignalingProtocol() != null) {
      // prefer endpoint configuration
      return endpoint.getSignalingProtocol();
    }

    String callStatusSignalingProtocol = callStatusResponse.getMessageData().substring(0, 1);
    SignalingProtocol defaultSignalingProtocol;
    // Only "1" selects SIP; "5" and any other first character fall through to H323.
    switch (callStatusSignalingProtocol) {
      case STATUS_SIP:
        defaultSignalingProtocol = SignalingProtocol.SIP;
        break;
      case STATUS_H323:
      default:
        defaultSignalingProtocol = SignalingProtocol.H323;
        break;
    }
    return defaultSignalingProtocol;
  }

  /**
   * Opens its own session for a single status request and then resolves the protocol exactly as
   * dial does.
   */
  public SignalingProtocol fetchSignalingProtocol(Endpoint endpoint)
      throws ExternalSystemException {
    ScopiaMessage callStatusMessage =
        new ScopiaMessage(MessageTypes.CallControl.GET_CONNECTION_STATUS);
    ScopiaMessage callStatusResponse = sendMessage(endpoint, callStatusMessage);
    return getSignalingProtocol(endpoint, callStatusResponse);
  }

  /**
   * Responses are read up to a carriage return in US-ASCII. The init-protocol call must follow
   * open before any other message is sent; if it fails, the connection is closed here.
   */
  private SocketConnection connect(Endpoint endpoint)
      throws ExternalSystemResponseException {
    SocketConnection connection = socketConnectionProvider.get();
    // The character set and terminator must be set before open so that the first exchange already
    // uses them.
    connection.setCharacterSet(StandardCharsets.US_ASCII);
    connection.setTerminator("\r".getBytes(StandardCharsets.US_ASCII));
    connection.open(endpoint);
    try {
      connection.call(INITIALIZE_PROTOCOL.serialize());
    } catch (ExternalSystemResponseException e) {
      // Closing before rethrowing keeps a failed handshake from leaving the socket open, since
      // callers only reach disconnect after connect has returned.
      connection.close();
      throw e;
    }

    return connection;
  }

  private void disconnect(SocketConnection connection) {
    if (connection != null) {
      try {
        // Any failure of the end-protocol exchange is swallowed so that close in the finally block
        // always runs.
        connection.call(END_PROTOCOL.serialize());
      } catch (ExternalSystemResponseException e) {
        /* ignore, nothing we can do about that anyway */
      } finally {
        connection.close();
      }
    }
  }

  private ScopiaMessage sendMessage(Endpoint endpoint, ScopiaMessage requestMessage)
      throws ExternalSystemException {
    // Returns the single reply to the single request.
    return sendMessages(endpoint, requestMessage).get(0);
  }

  private ScopiaMessage sendMessage(Endpoint endpoint, SocketConnection connection,
      ScopiaMessage requestMessage) throws ExternalSystemException {
    return sendMessages(endpoint, connection, requestMessage).get(0);
  }

  private List<ScopiaMessage> sendMessages(Endpoint endpoint, ScopiaMessage... requestMessages)
      throws ExternalSystemException {
    // The session is ended even when a request fails, because disconnect sits in the finally
    // block.
    SocketConnection connection = connect(endpoint);
    try {
      return sendMessages(endpoint, connection, requestMessages);
    } finally {
      disconnect(connection);
    }
  }

  private List<ScopiaMessage> sendMessages(Endpoint endpoint, SocketConnection connection,
      ScopiaMessage... requestMessages) throws ExternalSystemResponseException {
    List<ScopiaMessage> responseMessages = new ArrayList<>(requestMessages.length);
    for (ScopiaMessage requestMessage : requestMessages) {
      // Each request is written and its reply read before the next request is sent, so the replies
      // line up one-to-one with the requests.
      byte[] rawResponse = connection.call(requestMessage.serialize());
      try {
        ScopiaMessage responseMessage = new ScopiaMessage(rawResponse);
        // An error reply is turned into a ScopiaException here, and the catch below wraps it, so
        // no error reply is ever added to the result list.
        if (ScopiaException.isErrorMessage(responseMessage)) {
          throw ScopiaException.create(responseMessage);
        }
        responseMessages.add(responseMessage);

      } catch (ParsingException e) {
        // The raw reply is hex-encoded into the exception, because it may not be readable ASCII.
        throw new ExternalSystemResponseException("Failed to parse response message", e, endpoint,
            requestMessage.toString(), BaseEncoding.base16().encode(rawResponse));
      } catch (ScopiaException e) {
        // The text names the failed command as the family's serialized character followed by the
        // sub-type character.
        throw new ExternalSystemResponseException("Scopia endpoint failed to execute AT command "
            + e.getRequestMessageFamily().getSerializedForm() + e.getRequestSubType(), e, endpoint,
            requestMessage.toString(), e.getErrorMessage().toString());
      }
    }
    return responseMessages;
  }

  static String serializeIpAddress(InetAddress ipAddress) {
    byte[] addressBytes = ipAddress.getAddress();
    StringBuilder serialized = new StringBuilder();
    for (byte addressByte : addressBytes) {
      if (serialized.length() > 0) {
        serialized.append('.');
      }
      serialized.append(StringUtils.leftPad(String.valueOf(addressByte & 0xFF), 3, '0'));
    }
    return serialized.toString();
  }

  @Override
  public ControlProtocol getControlProtocol() {
    return ControlProtocol.RADVISION_TCP_SCOPIA;
  }
}

package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

/**
 * Told by {@link WebStompSessionHolder} how its broker connection fares.
 */
public interface WebStompSessionEventListener {

    /** The session reported an error; the connection should be started anew. */
    void onSessionError();

    /** A connection attempt has started. */
    void onConnecting();

    /** A connection attempt has failed. */
    void onConnectionFailed();

    /** The first connection is up. */
    void onConnected();

    /** A new connection has replaced an earlier one, whose subscriptions are gone. */
    void onConnectionReplaced();

    /** The broker closed the connection on purpose; the program should stop. */
    void onConnectionForced(ConnectionShutdownReason reason);
}

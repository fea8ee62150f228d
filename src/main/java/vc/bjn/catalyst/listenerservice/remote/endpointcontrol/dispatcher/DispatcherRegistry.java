/*
 * Builds, once at construction, a map from each control protocol to the one dispatcher bean that
 * reports it, and hands that dispatcher out by protocol. The constructor walks every Dispatcher
 * bean in order and fails construction on a second bean for the same protocol; get then only reads
 * the map.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;

/**
 * Finds the dispatcher bean for a control protocol, from every {@link Dispatcher} bean's
 * {@link Dispatcher#getControlProtocol()}.
 */
@Component
public class DispatcherRegistry {

    private final Map<ControlProtocol, Dispatcher> dispatchers = new EnumMap<>(ControlProtocol.class);

    public DispatcherRegistry(ObjectProvider<Dispatcher> dispatcherBeans) {
        dispatcherBeans.orderedStream().forEach(dispatcher -> {
            // put returns the bean already mapped to this protocol, so a non-null previous means
            // two beans claim it.
            Dispatcher previous = dispatchers.put(dispatcher.getControlProtocol(), dispatcher);
            if (previous != null) {
                throw new IllegalStateException("Two dispatchers for " + dispatcher.getControlProtocol() + ": "
                        + previous.getClass().getName() + " and " + dispatcher.getClass().getName());
            }
        });
    }

    /**
     * @throws IllegalArgumentException if the protocol is null or has no dispatcher
     */
    public Dispatcher get(ControlProtocol controlProtocol) {
        // A null protocol and a protocol with no bean both give null here and so end in the same
        // exception.
        Dispatcher dispatcher = controlProtocol == null ? null : dispatchers.get(controlProtocol);
        if (dispatcher == null) {
            throw new IllegalArgumentException("No dispatcher for control protocol " + controlProtocol);
        }
        return dispatcher;
    }
}

package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.springframework.stereotype.Component;

/**
 * Keeps idle Cisco IX calendar service clients per service address, so a client is reused by
 * later pushes to the same endpoint.
 */
@Component
public class CiscoIxCalendarServiceClientPool {

    /**
     * Idle clients are kept per URI. A borrow with no idle client for that URI calls create and
     * builds a new stub.
     */
    private final GenericKeyedObjectPool<URI, CalendarService> pool = new GenericKeyedObjectPool<>(
            new BaseKeyedPooledObjectFactory<URI, CalendarService>() {
                @Override
                public CalendarService create(URI serviceUri) {
                    return new CalendarServiceStub(serviceUri);
                }

                @Override
                public PooledObject<CalendarService> wrap(CalendarService client) {
                    return new DefaultPooledObject<>(client);
                }
            });

    /**
     * Records which URI each lent client was borrowed under, so returnObject can give it back to
     * the right key. Keys are compared by identity, so two stubs that are equal by equals stay
     * separate. Synchronized because borrows and returns can come from different threads.
     */
    private final Map<CalendarService, URI> borrowedClients = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Takes an idle client for the address, or makes a new one.
     *
     * @param serviceUri the address of the endpoint's calendar service
     * @return a client only the caller uses until it is returned
     */
    public CalendarService borrowObject(URI serviceUri) throws Exception {
        CalendarService client = pool.borrowObject(serviceUri);
        // Added only after a successful borrow; a failed borrow leaves no entry behind.
        borrowedClients.put(client, serviceUri);
        return client;
    }

    /**
     * Gives a borrowed client back; clients not borrowed from this pool are dropped.
     */
    public void returnObject(CalendarService client) {
        // Removing the entry makes a second return of the same client a no-op.
        URI serviceUri = borrowedClients.remove(client);
        if (serviceUri != null) {
            pool.returnObject(serviceUri, client);
        }
    }
}

package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Component;

/**
 * Keeps idle Cisco IX calendar service clients per service address, so a client is reused by
 * later pushes to the same endpoint.
 */
@Component
public class CiscoIxCalendarServiceClientPool {

    private final Map<URI, Queue<CalendarService>> idleClients = new ConcurrentHashMap<>();

    private final Map<CalendarService, URI> borrowedClients = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Takes an idle client for the address, or makes a new one.
     *
     * @param serviceUri the address of the endpoint's calendar service
     * @return a client only the caller uses until it is returned
     */
    public CalendarService borrowObject(URI serviceUri) {
        CalendarService client = idleClients.computeIfAbsent(serviceUri, uri -> new ConcurrentLinkedQueue<>()).poll();
        if (client == null) {
            client = new CalendarServiceStub(serviceUri);
        }
        borrowedClients.put(client, serviceUri);
        return client;
    }

    /**
     * Gives a borrowed client back; clients not borrowed from this pool are dropped.
     */
    public void returnObject(CalendarService client) {
        URI serviceUri = borrowedClients.remove(client);
        if (serviceUri != null) {
            idleClients.get(serviceUri).offer(client);
        }
    }
}

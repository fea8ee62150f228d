package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.remote.endpointcontrol.dialstring.DialStringGenerator;

public abstract class AbstractDispatcher implements Dispatcher {

    @Autowired
    protected DialStringGenerator dialStringGenerator;

    /**
     * The cache is static, so the ten-minute window is shared by every dispatcher subclass and
     * instance; an endpoint polled through two dispatcher types still gets details at most once
     * per window.
     */
    private static final Cache<String, Boolean> SYSTEM_DETAILS_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).build();

    /**
     * Base implemenatation of dialAndJoin. You will likely want to override this
     * for more advanced vendor-specific join methods
     */
    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException {
        // Builds the dial string from the endpoint's own address style, then hands it to the
        // subclass dial.
        String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle());
        dial(endpoint, dialString);
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
        // Endpoint types that support calendar push must override this; the default always throws
        // instead of returning false.
        throw new ListenerServiceException.IncorrectlyProvisioned("Calendar push not supported for this endpoint type", null, endpoint, null, null);
    }

    /**
     * Using internal cache, determines whether system details should be refreshed, and updates internal cache
     *
     * Roughly one call to SystemInfo every 10 minutes, per endpoint.
     *
     * Call this method from the implementation of getCallState for devices that have static system details
     * e.g. system model name, software details
     *
     * @param endpoint
     * @return true if system details should be updated
     */
    public boolean shouldGetSystemDetails(Endpoint endpoint) {

        String key = endpoint.getId();
        // Endpoints without an id fall back to their IP address as the cache key, so two unsaved
        // endpoints at the same address share one entry.
        if (key == null) {
            key = endpoint.getIpAddress();
        }
        if (key == null) {
            //something is very wrong if we arrived here
            return false;
        }

        //don't reload if we have just done so
        if (Boolean.TRUE.equals(SYSTEM_DETAILS_CACHE.getIfPresent(key))) {
            return false;
        }

        //or else put into cache and return true so that the calling method can do the API query
        SYSTEM_DETAILS_CACHE.put(key, true);
        return true;
    }

    /**
     * Removes all entries from the internal getSystemDetails cache
     */
    public void clearSystemDetailsCache() {
        // Clears every endpoint at once, so each one fetches details again on its next poll.
        SYSTEM_DETAILS_CACHE.invalidateAll();
    }
}

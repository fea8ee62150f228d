/*
 * Fetches meetings, endpoints and dial styles from Relay, mostly through the generated
 * StormClient. Each fetch that fails logs the HTTP status code and error message, then rethrows
 * the same exception so callers still see the failure. Searching endpoints by criteria builds its
 * own JAX-RS request instead, borrowing the StormClient's auth filter and base URI. Dial style
 * lookups try the built-in enum first and go to Relay only for names it does not contain.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import com.google.common.base.Joiner;

import java.util.List;
import java.util.Map;

import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.auth.StormAuthFilter;

@Component
@Profile("default")
public class StormBookingsClient implements RelayBookingsClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(StormBookingsClient.class);

    @Autowired
    private StormClient stormClient;

    /**
     * The Provider is asked for a new Client on each criteria search, and that Client is closed
     * when the search ends.
     */
    @Autowired
    @Qualifier("httpClient.relay")
    private Provider<Client> httpClientProvider;

    @Override
    public Meeting fetchMeeting(String meetingInstanceId) throws GeneratedStormClientException {
        try {
            return stormClient.meetings().get(meetingInstanceId);
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch meeting {} from Relay while generating list of meetings to show on endpoint (status code {}, error message '{}')",
                    meetingInstanceId, e.httpStatusCode, e.errorMessage, e);

            throw e;
        }
    }

    @Override
    public Endpoint fetchEndpoint(String endpointId) throws GeneratedStormClientException {
        try {
            return stormClient.endpoints().get(endpointId);
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch endpoint information from Relay while generating list of meetings to show on endpoint {} (status code {}, error message '{}')",
                    endpointId, e.httpStatusCode, e.errorMessage, e);

            throw e;
        }
    }


    @Override
    public List<Endpoint> fetchEndpoint(Map<String, ? extends Object> criteria) throws GeneratedStormClientException {
        // Registering the same auth filter the StormClient uses lets this hand-built request carry
        // the same credentials.
        final StormAuthFilter authFilter = stormClient.$configuration().getRequestAuthFilter();

        // Wrapping the provided Client lets try-with-resources close it after a success or a
        // failure.
        try (AutoCloseableClient client = new AutoClosableClientImpl(httpClientProvider.get())) {
            try {
                WebTarget target = client.register(authFilter).target(stormClient.$configuration().getBaseUri()).path("endpoints");

                // Each criterion becomes one query parameter on the endpoints path, so {"name":
                // "lobby"} requests endpoints?name=lobby; an empty map sends the request with no
                // filters.
                for (Map.Entry<String, ? extends Object> criterion : criteria.entrySet()) {
                    target = target.queryParam(criterion.getKey(), criterion.getValue());
                }

                return target.request().get(new GenericType<List<Endpoint>>() {});
            } catch (final ProcessingException processingException) {
                // Transport failures such as a refused connection are wrapped, so the outer catch
                // logs them like HTTP errors.
                throw new GeneratedStormClientException(processingException);
            } catch (final WebApplicationException webException) {
                // Error HTTP responses are converted so their status code and message reach the
                // log line below.
                throw GeneratedStormClientException.fromWebApplicationException(webException);
            }
        } catch (GeneratedStormClientException e) {
            // The criteria are joined into a readable phrase, so {"name": "lobby", "port": 23}
            // logs as "name == lobby and port == 23".
            final String criteriaPhrase = Joiner.on(" and ").withKeyValueSeparator(" == ").join(criteria);

            LOGGER.error(
                    "Unable to fetch endpoint information from Relay while generating list of meetings to show on endpoint with {} (status code {}, error message '{}')",
                    criteriaPhrase, e.httpStatusCode, e.errorMessage, e
            );

            throw e;
        }
    }

    @Override
    public List<Meeting> fetchMeetings(String endpointId) throws GeneratedStormClientException {
        try {
            return stormClient.meetings().list(endpointId);
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch meetings from Relay while generating list of meetings to show on endpoint {} (status code {}, error message '{}')",
                    endpointId, e.httpStatusCode, e.errorMessage, e);

            throw e;
        }
    }

    @Override
    public DialStyle fetchDialStyle(String dialStyleId) throws GeneratedStormClientException {
        // A null id means the endpoint has no dial style set, so the default built-in style is
        // returned without a Relay call.
        if (dialStyleId == null) {
            return BuiltInDialStyles.getDefault();
        }

        try {
            // valueOf needs an exact, case-sensitive enum constant name; any other id throws
            // IllegalArgumentException and falls through to Relay.
            return BuiltInDialStyles.valueOf(dialStyleId).dialStyle;
        } catch (IllegalArgumentException e) {
            // Not a built in, go fetch from Relay
            try {
                return stormClient.dialstyles().get(dialStyleId);
            } catch (GeneratedStormClientException stormException) {
                LOGGER.error("Unable to fetch dial style {} from Relay while generating list of meetings to show on endpoint (status code {}, error message '{}')",
                        dialStyleId, stormException.httpStatusCode, stormException.errorMessage, stormException);

                throw stormException;
            }
        }
    }
}

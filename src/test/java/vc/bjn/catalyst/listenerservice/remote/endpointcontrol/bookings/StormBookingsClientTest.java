/*
 * Builds only the beans for cloud look-ups: HTTP client settings, password decryption, the
 * generated cloud client and StormBookingsClient, with api.uri set to local port 18089.
 * CloudStandIn serves the sample data on that port only inside each try block, so a look-up
 * outside one has no server to reach. The checks cover endpoints by id and by field values, dial
 * styles, meetings, and the status carried by a failed look-up.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;

import standin.CloudStandIn;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.HttpClientConfig;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

/**
 * The cloud look-ups through the program's beans, against the cloud stand-in on the sample data.
 */
class StormBookingsClientTest {

    private static final int PORT = 18089;

    private static AnnotationConfigApplicationContext context;
    private static RelayBookingsClient client;

    @BeforeAll
    static void startContext() {
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        // addFirst gives this source the highest precedence, so this api.uri wins over any other
        // value the placeholder configurer finds.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap("api.uri", "http://127.0.0.1:" + PORT + "/api/")));
        context.register(PropertySourcesPlaceholderConfigurer.class, HttpClientConfig.class,
                PasswordDecryptionService.class, StormClient.class, StormBookingsClient.class);
        context.refresh();
        // The bean registered as StormBookingsClient is fetched by its RelayBookingsClient type.
        client = context.getBean(RelayBookingsClient.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @Test
    void lookUpsAnswerWhatTheCloudHolds() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(PORT, Paths.get("stubs/data"))) {
            // The sample data gives this endpoint port 18013, and its dial style resolves to a
            // format with meeting id, passcode and host placeholders.
            Endpoint sony = client.fetchEndpoint("SONY_HTTP_PCSXG80");
            assertEquals(ControlProtocol.SONY_HTTP_PCSXG80, sony.getControlProtocol());
            assertEquals(18013, sony.getPort());
            assertEquals("{meetingid}*{passcode}@{host}", client.fetchDialStyle(sony.getDialStyle()).getFormatWithPasscode());

            // A look-up by field values returns a list; exactly one endpoint matches both control
            // protocol and port.
            List<Endpoint> found = client.fetchEndpoint(Map.of("controlProtocol", ControlProtocol.MESH, "port", 18010));
            assertEquals(1, found.size());
            assertEquals("http://127.0.0.1:18010/mesh", found.get(0).getMeshBaseUri());

            List<Meeting> meetings = client.fetchMeetings("TANDBERG_HTTP");
            assertEquals("abc123", meetings.get(0).getInstanceId());
            Meeting meeting = client.fetchMeeting("abc123");
            assertEquals("Weekly sync", meeting.getTitle());
            assertEquals("4321", meeting.getPasscode());
            // The listing and the single-meeting look-up must agree; start times are compared as
            // milliseconds, so only the instant counts, not the time zone it carries.
            assertEquals(meetings.get(0).getStartTime().getMillis(), meeting.getStartTime().getMillis());
        }
    }

    @Test
    void builtInDialStylesNeedNoCloud() throws Exception {
        // No stand-in runs here: any request would fail.
        assertSame(BuiltInDialStyles.getDefault(), client.fetchDialStyle(null));
        // null gives the default built-in style and a built-in name gives that very instance, with
        // no HTTP request.
        assertSame(BuiltInDialStyles.IP_PLUS.dialStyle, client.fetchDialStyle("IP_PLUS"));
    }

    @Test
    void missingIdGivesTheHttpStatus() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(PORT, Paths.get("stubs/data"))) {
            // A missing id surfaces as GeneratedStormClientException with the HTTP status, 404
            // here, for endpoints and meetings alike.
            GeneratedStormClientException e = assertThrows(GeneratedStormClientException.class, () -> client.fetchEndpoint("NO_SUCH_ENDPOINT"));
            assertEquals(404, e.httpStatusCode);
            assertEquals(404, assertThrows(GeneratedStormClientException.class, () -> client.fetchMeeting("fff000")).httpStatusCode);
        }
    }
}

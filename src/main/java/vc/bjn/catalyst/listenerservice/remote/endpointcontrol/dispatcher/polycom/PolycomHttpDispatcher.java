package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ws.rs.client.Entity;

import org.apache.commons.lang3.RandomStringUtils;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom.PolycomBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/**
 * Base for Polycom dispatchers: fills the calendar push settings and decides whether a meeting
 * push would change what the endpoint already holds.
 */
public abstract class PolycomHttpDispatcher<EndpointState> extends AbstractHttpDispatcher<EndpointState>
{

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private HttpServerConfig httpServerConfig;

    @Autowired
    private PolycomBookingsDocumentFactory bookingsDocumentFactory;

    @Value("${http.server.host:}")
    private String httpServerHost;

    /**
     * When push is disabled only the enabled flag is set; address, credentials and mailbox are
     * left untouched on the config.
     */
    protected void populateCalendarConfig (Endpoint endpoint, PolycomCalendarConfig calendarConfig, boolean enableCalendarPush, boolean useServerAddressPort) throws UnknownHostException
    {
        calendarConfig.setEnabled (enableCalendarPush);

        if (enableCalendarPush)
        {
            // Must come before the config is filled, because its credentials are copied into the
            // config and then cleared from the user object.
            UserDetails calendarUser = getCalendarUser (endpoint);

            //  use the configured host if present, otherwise this machine's address
            String hostAddress = StringUtils.hasText (httpServerHost) ? httpServerHost : LocalHostResolver.getHostAddress (); 
            // With the port appended the endpoint reaches the listener on that port; without it,
            // only the bare host is sent.
            if (useServerAddressPort) calendarConfig.setServerAddress (getCalendarServerAddress (hostAddress, httpServerConfig.getSuccessfulListeningPorts ()));
            else calendarConfig.setServerAddress (hostAddress);
            calendarConfig.setDomain(calendarUser.getDomain());
            calendarConfig.setUsername(calendarUser.getUsername());
            calendarConfig.setPassword(calendarUser.getPassword());
            calendarConfig.setMailboxAddress (getCalendarMailboxAddress (endpoint));
            // Runs only after the password has been copied into the config, so the config keeps
            // its own copy and the loaded user no longer does.
            calendarUser.clearPassword ();
        }
    }

    /**
     * Shorthand that always appends the listening port to the server address.
     */
    protected void populateCalendarConfig (Endpoint endpoint, PolycomCalendarConfig calendarConfig, boolean enableCalendarPush) throws UnknownHostException
    {
        populateCalendarConfig (endpoint, calendarConfig, enableCalendarPush, true);
    }

    protected String getCalendarServerAddress (String hostAddress, Set<Integer> successfulListeningPorts)
    {
        if (successfulListeningPorts == null || successfulListeningPorts.isEmpty ())
        {
            return hostAddress;
        }

        List<Integer> orderedPorts = new ArrayList<> (successfulListeningPorts);
        Collections.sort (orderedPorts);
        int highestPort = orderedPorts.get (orderedPorts.size () - 1);
        return hostAddress + ":" + highestPort;
    }

    private String getCalendarMailboxAddress (Endpoint endpoint)
    {
        return endpoint.getId ()  + "@endpoints.relay.example";
    }

    private UserDetails getCalendarUser (Endpoint endpoint)
    {
        // A fresh 15-letter random domain for each call, so the user is loaded under a new domain
        // on every push.
        String domain = RandomStringUtils.random (15, true, false);
        String username = endpoint.getId ();
        return userDetailsService.loadUser (username, domain);
    }

    /**
     * Returns true when a push is needed: the endpoint could not be read, a future meeting has no
     * match on the endpoint, or the endpoint holds a meeting not in this list. Past meetings are
     * treated as matched because the endpoint no longer lists them.
     */
    protected boolean shouldUpdateMeetings (Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings)
    {

        // Get the current meetings from the endpoint
        JsonNode currentMeetings = null;
        // Any failure here, including a non-success status, forces a push rather than risk
        // skipping one.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient ())
        {
            currentMeetings = endpointTargetFactory.forEndpoint (client, endpoint)
                    .path ("/rest/calendar/meetings")
                    .request ()
                    .method (HttpMethod.GET.name (), Entity.json (null), JsonNode.class);
        }
        catch (Exception e)
        {
            //  couldn't get current meetings so we will force a call to endpoint
            return true;
        }

        // A body that is not an array also gives a current size of zero, so it is handled like an
        // empty list.
        if (null == currentMeetings)
        {
            //  Polycom returned nothing; convert to empty array so we can manipulate
            currentMeetings = JsonNodeFactory.instance.arrayNode ();
        }

        //  declare variables for looping
        int pushSize = meetings != null ? meetings.size () : 0;
        int currentSize = (currentMeetings != null && currentMeetings.isArray ()) ? currentMeetings.size () : 0;

        //  nothing to push and nothing on the endpoint, so nothing has changed
        if (pushSize == 0 && currentSize == 0) return false;

        Meeting meeting = null;
        String pushDialString = "";
        String pushTitle = "";
        String pushOrganizer = "";
        long pushStartTime = 0;
        long pushEndTime = 0;
        long pushDuration = 0;
        JsonNode currentMeeting = null;
        JsonNode currentActions = null;
        String currentAction = null;
        String currentSubject = "";
        String currentOrganizer = "";
        long currentStartTime = 0;
        long currentDuration = 0;

        //  set counters and flags for validation
        int pushMeetingMatchesSize = 0;
        int currentMeetingMatchesSize = 0;
        // Marks endpoint entries already paired so two pushed meetings can never match the same
        // entry.
        boolean[] matchedCurrentMeeting = new boolean[currentSize];
        boolean meetingMatchFound = false;
        int j = 0;

        //  loop through meetings we are going to push
        meetingsLoop:
        for (int i = 0; i < pushSize; i++)
        {
            meeting = meetings.get (i);
            meetingMatchFound = false;

            //  set values
            pushDialString = meeting.getMeetingId () == null ? "" : bookingsDocumentFactory.getDialString (endpoint, dialStyle, meeting);
            pushTitle = meeting.getTitle () == null ? "" : bookingsDocumentFactory.getTitle (meeting);
            pushOrganizer = meeting.getOrganizer () == null ? "" : meeting.getOrganizer ();
            // Times are compared in whole seconds because the endpoint reports startTime in
            // seconds and duration as a length; e.g. 10:00 to 10:30 gives a duration of 1800.
            pushStartTime = meeting.getStartTime () == null ? 0 : meeting.getStartTime ().getMillis () / 1000;
            pushEndTime = meeting.getEndTime () == null ? 0 : meeting.getEndTime ().getMillis () / 1000;
            pushDuration = pushEndTime - pushStartTime;

            //  loop through current meetings to find a match for this meeting
            for (j = 0; j < currentSize; j++)
            {
                //  skip if meeting already matched
                if (matchedCurrentMeeting[j]) continue;

                //  many values in the current meeting from the endpoint are nested nodes
                currentMeeting = currentMeetings.get (j);
                currentActions = currentMeeting.path ("actions");
                currentAction = "";
                if (currentActions.isArray () && currentActions.size () > 0)
                {
                    currentAction = currentActions.get (0).asText ("");
                }
                currentSubject = currentMeeting.path ("subject").asText ("");
                currentOrganizer = currentMeeting.path ("organizer").asText ("");
                currentStartTime = currentMeeting.path ("startTime").asLong (0);
                currentDuration = currentMeeting.path ("duration").asLong (0);

                //  the action must contain the dial string unless both are blank
                if (((!"".equals (currentAction) || !"".equals (pushDialString)) &&
                        !currentAction.contains (pushDialString)) ||
                        //  subject may have extra text (i.e. 'Organizer Not Present')
                        //  this meeting could have a BLANK subject
                        //  if both are blank, don't try to match
                        ((!"".equals (currentSubject) || !"".equals (pushTitle)) &&
                                !currentSubject.contains (pushTitle)) ||
                        //  this meeting could have a BLANK organizer
                        //  if both are blank, don't try to match
                        ((!"".equals (currentOrganizer) || !"".equals (pushOrganizer)) &&
                                !currentOrganizer.contains (pushOrganizer)) ||
                        currentStartTime != pushStartTime ||
                        currentDuration != pushDuration) continue;

                //  match found!
                currentMeetingMatchesSize++;
                matchedCurrentMeeting[j] = true;
                pushMeetingMatchesSize++;
                meetingMatchFound = true;
                break;
            }
            //  no match found, see if meeting is in the past
            if (!meetingMatchFound &&
                    meeting.getEndTime () != null &&
                    meeting.getEndTime ().compareTo (new DateTime ()) != 1)
            {
                //  if this meeting was in the past, they won't be on the endpoint, so they are all matched
                pushMeetingMatchesSize++;
                meetingMatchFound = true;
                //  move to next meeting
                continue meetingsLoop;
            }
            // One unmatched future meeting already means the lists differ, so the remaining
            // meetings are not checked.
            if (!meetingMatchFound)
            {
                //  got to end of list without match
                //  and since current meeting is not in the past, must be able to find a match
                //  therefore, because we failed to find a match, the lists will not be equal, so stop looking
                break;
            }
        }
        //  validate 
        if (pushMeetingMatchesSize != pushSize)
        {
            //  not every meeting to push was matched, so push
            return true;
        }
        //  finally, see if all meetings on the endpoint were matched
        if (currentMeetingMatchesSize != currentSize)
        {
            //  there's a meeting on the system that wasn't in this push, so update
            return true;
        }
        //  at this point, we have a match - no need to push
        
        return false;
    }

}

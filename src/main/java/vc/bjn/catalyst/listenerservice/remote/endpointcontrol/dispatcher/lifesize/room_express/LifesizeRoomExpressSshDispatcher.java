/*
 * Controls a video room endpoint over SSH by sending text CLI commands and parsing the comma and
 * newline separated replies. Each public operation either opens its own connection through the
 * one-connection `sendCommands` overload or opens one connection and runs several commands on it
 * through the other overload. That overload returns one reply string per command, in command
 * order. `getCallState` reads the active-call status once into an `ExpressSshEndpointState` and
 * derives both the active flag and the call info from that single reply. `pushMeetings` reads
 * locale and call speed, deletes the entries already listed in the bookings directory group,
 * pushes new entries from the bookings factory, then enables meeting directory access.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.room_express;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.DirectoryLocalContact;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.DirectoryMeeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomBookings;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomLocalization;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ExecSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;

@Component
@Profile("default")
public class LifesizeRoomExpressSshDispatcher extends AbstractDispatcher {

	private static final Logger LOGGER = LoggerFactory.getLogger(LifesizeRoomExpressSshDispatcher.class);

	/**
	 * Matches a run of two or more whitespace characters; in a directory listing header, the end
	 * of the first such run marks where the name column stops.
	 */
	private static final Pattern DIRECTORY_HEADER_SEPARATOR_PATTERN = Pattern.compile("\\s{2,}");
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\n");

	private static final String WAKEUP_COMMAND = "control wakeup";
	private static final String GET_MAX_CALL_SPEED = "get call max-speed";
	/**
	 * MessageFormat arguments are {0} the dial string, {1} the signaling protocol and {2} the call
	 * speed, so the protocol appears before the number in the command.
	 */
	private static final String DIAL_COMMAND_PATTERN = "control call dial -p {1} {0} -b {2}";
	private static final String HANGUP_COMMAND = "control call hangup -a";
	private static final String STATUS_COMMAND = "status call active";
	private static final String GET_MUTE_COMMAND = "get audio mute";
	private static final String MUTE_COMMAND = "set audio mute on";
	private static final String MODEL_COMMAND = "get system model";
	private static final String VERSION_COMMAND = "get system version";
	private static final String UNMUTE_COMMAND = "set audio mute off";
	private static final String GET_TIME_ZONE_COMMAND = "get locale timezone";
	private static final String GET_LANGUAGE_COMMAND = "get locale language";
	/**
	 * {0} is filled with LifesizeRoomBookings.DIRECTORY_GROUP so that only that group's entries
	 * are listed; the reply is parsed by parseDirectoryNames.
	 */
	private static final String LIST_MEETINGS_COMMAND = "get directory meeting -H \"{0}\" -V \"\"";
	private static final String LIST_CONTACTS_COMMAND = "get directory local -H \"{0}\" -V";
	private static final String DELETE_MEETING_COMMAND_PATTERN = "set directory meeting -d -m \"{0}\"";
	private static final String DELETE_LOCAL_CONTACT_COMMAND_PATTERN = "set directory local -d \"{0}\"";
	/**
	 * {0} is the directory kind, either "local" or "meeting", and {1} is the entry's terse form.
	 */
	private static final String PUSH_DIRECTORY_COMMAND_PATTERN = "set directory {0} {1}";
	private static final String ENABLE_DIRECTORY_MEETINGS_COMMAND = "set system meetings-dir-access enabled";

	// compared against the response of status call active
	private static final String RESPONSE_CALLACTIVE = "Connected";
	// for mute information
	private static final String RESPONSE_MIC_MUTED = "on";

	private static final String AUTO_CALL_SPEED = "auto";
	/**
	 * Must stay sorted ascending, because getCallSpeedToDial walks it from the start and takes the
	 * first entry at or above the configured speed.
	 */
	private static final int[] VALID_CALL_SPEEDS = new int[] {
			128,
			192,
			256,
			320,
			384,
			512,
			640,
			768,
			896,
			1024,
			1152,
			1280,
			1472,
			1728,
			1920,
			2000,
			2500,
			3000,
			4000,
	};

	/**
	 * Every method that opens a connection takes it from this provider and closes it with
	 * try-with-resources before returning.
	 */
	@Autowired
	private Provider<ExecSSHConnection> sshConnectionProvider;

	@Autowired
	private LifesizeRoomBookingsFactory bookingsFactory;

	@Override
	public void dial(final Endpoint endpoint, final String dialString) throws ListenerServiceException.ExternalSystemException {
		// The three strings are the CLI spellings passed to SignalingProtocol.getForEndpoint,
		// which picks the one used for this endpoint.
		final String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, "auto", "h323", "sip");
		try (ExecSSHConnection sshConnection = this.sshConnectionProvider.get()) {
			sshConnection.open(endpoint);

			// The call speed is queried on the same open connection before the dial command is
			// built, so the device receives the max-speed query first.
			final String dialCommand = MessageFormat.format(LifesizeRoomExpressSshDispatcher.DIAL_COMMAND_PATTERN, dialString, signalingProtocol, this.getCallSpeedToDial(endpoint, sshConnection));

			// Wakeup is sent before the dial command on one connection, so the device is woken up
			// before it is asked to dial.
			this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.WAKEUP_COMMAND, dialCommand);
		}
	}

	@Override
	public void hangUp(final Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
		// not catching exception here, let caller manage
		this.sendCommands(endpoint, LifesizeRoomExpressSshDispatcher.HANGUP_COMMAND);
	}

	@Override
	public CallState getCallState(final Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
		try (ExecSSHConnection sshConnection = this.sshConnectionProvider.get()) {
			sshConnection.open(endpoint);

			final CallState callState = new CallState();
			// The status reply is fetched once and shared, so the active flag and the call info
			// come from the same snapshot.
			final ExpressSshEndpointState expressSshEndpointState = this.fetchEndpointState(endpoint, sshConnection);

			callState.setCallActive(this.isCallActive(endpoint, sshConnection, expressSshEndpointState));
			// Mute state is queried on every call, whether or not a call is active.
			callState.setMicrophoneMuted(this.isMicrophoneMuted(endpoint, sshConnection));

			if (callState.isCallActive()) {
				callState.setCallActiveInfo(this.getCallActiveInfo(endpoint, sshConnection, expressSshEndpointState));
			}

			// getSystemDetails turns failed queries into null fields, so model and version may
			// stay null without failing the whole call-state read.
			if (super.shouldGetSystemDetails(endpoint)) {
				final CallState systemDetails = this.getSystemDetails(endpoint, sshConnection);
				if (systemDetails != null) {
					callState.setSystemModelName(systemDetails.getSystemModelName());
					callState.setSoftwareVersion(systemDetails.getSoftwareVersion());
				}
			}

			return callState;
		}
	}

	/**
	 * Only statusCallActive is filled, from the single reply to the status command; a disconnected
	 * connection throws before any command is sent.
	 */
	public ExpressSshEndpointState fetchEndpointState(final Endpoint endpoint, final ExecSSHConnection sshConnection) throws ListenerServiceException.ExternalSystemException {
		final ExpressSshEndpointState expressSshEndpointState = new ExpressSshEndpointState();

		expressSshEndpointState.statusCallActive = this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.STATUS_COMMAND).get(0);

		return expressSshEndpointState;

	}

	/**
	 * A call counts as active when the raw status text contains "Connected"; a missing state or
	 * missing reply counts as no call.
	 */
	public boolean isCallActive(final Endpoint endpoint, final ExecSSHConnection sshConnection, final ExpressSshEndpointState expressSshEndpointState) throws ListenerServiceException.ExternalSystemException {
		if (expressSshEndpointState != null && expressSshEndpointState.statusCallActive != null) {
			return expressSshEndpointState.statusCallActive.contains(LifesizeRoomExpressSshDispatcher.RESPONSE_CALLACTIVE);
		}
		return false;
	}

	/**
	 * The reply is split on commas and the sixth field is trimmed, so "a,b,c,d,e, info " yields
	 * "info"; with fewer than six fields the result is null.
	 */
	public String getCallActiveInfo(final Endpoint endpoint, final ExecSSHConnection sshConnection, final ExpressSshEndpointState expressSshEndpointState) throws ListenerServiceException.ExternalSystemException {

		if (expressSshEndpointState != null && expressSshEndpointState.statusCallActive != null) {
			final String[] values = expressSshEndpointState.statusCallActive.split(",");

			if (values.length >= 6) {
				return values[5].trim();
			}
		}
		return null;
	}

	/**
	 * The mic counts as muted when the reply contains "on" anywhere in its text.
	 */
	public boolean isMicrophoneMuted(final Endpoint endpoint, final ExecSSHConnection sshConnection) throws ListenerServiceException.ExternalSystemException {
		final String response = this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.GET_MUTE_COMMAND).get(0);

		return response.contains(LifesizeRoomExpressSshDispatcher.RESPONSE_MIC_MUTED);
	}

	/**
	 * The model and version queries are each wrapped in a catch, so one failing query only nulls
	 * its own field.
	 */
	public CallState getSystemDetails(final Endpoint endpoint, final ExecSSHConnection sshConnection) throws ListenerServiceException.ExternalSystemException {
		final CallState callState = new CallState();

		String response = null;

		try {
			response = this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.MODEL_COMMAND).get(0);
		} catch (final Exception ex) {
			response = null;
		}

		// With a space delimiter, a first two-field line "Model, X" becomes "Model X".
		callState.setSystemModelName(LifesizeRoomExpressSshDispatcher.getFirstLineToString(response, " "));

		try {
			response = this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.VERSION_COMMAND).get(0);
		} catch (final Exception ex) {
			response = null;
		}

		// Only a line of exactly two comma fields whose key is "Software Version" (ignoring case)
		// supplies the version.
		callState.setSoftwareVersion(LifesizeRoomExpressSshDispatcher.getFirstValueWithKey(response, "Software Version"));

		return callState;
	}

	@Override
	public void setMicrophoneMuted(final Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
		this.sendCommands(endpoint, shouldMute ? LifesizeRoomExpressSshDispatcher.MUTE_COMMAND : LifesizeRoomExpressSshDispatcher.UNMUTE_COMMAND);
	}

	@Override
	public boolean pushMeetings(final Endpoint endpoint, final DialStyle dialStyle, final List<Meeting> meetings, final boolean force) throws ListenerServiceException.ExternalSystemException {
		try (ExecSSHConnection sshConnection = this.sshConnectionProvider.get()) {
			sshConnection.open(endpoint);

			// The replies come back in command order: index 0 is the time zone and index 1 is the
			// language, and only the first line of each is used.
			final List<String> timeZoneAndLanguage =
					this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.GET_TIME_ZONE_COMMAND, LifesizeRoomExpressSshDispatcher.GET_LANGUAGE_COMMAND);
			final String rawTimeZone = getFirstLine(timeZoneAndLanguage.get(0));
			final String rawLanguage = getFirstLine(timeZoneAndLanguage.get(1));

			final LifesizeRoomBookingOptions bookingOptions = new LifesizeRoomBookingOptions(
					LifesizeRoomLocalization.lifesizeTimeZoneToIANA(rawTimeZone),
					LifesizeRoomLocalization.languageToLocale(rawLanguage),
					this.getCallSpeedToDial(endpoint, sshConnection));

			// Existing entries in the group are listed and removed before the new ones are pushed,
			// so the pushed set replaces the group's content instead of adding to it.
			final LifesizeRoomBookings bookingsToDelete = this.fetchBookingsToDelete(endpoint, sshConnection);
			this.deleteExistingBookings(endpoint, sshConnection, bookingsToDelete);

			// Push meetings
			final LifesizeRoomBookings bookings = this.bookingsFactory.createBookings(endpoint, dialStyle, meetings, bookingOptions);
			this.createMeetings(endpoint, sshConnection, bookings);

			// Enable directory
			this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.ENABLE_DIRECTORY_MEETINGS_COMMAND);

		}

		// Returns true whenever no exception was thrown.
		return true;
	}

	/**
	 * Contacts are pushed before meetings, all in one batch on the open connection; the array is
	 * sized to the total count, so commandIndex ends exactly at its length.
	 */
	private void createMeetings(final Endpoint endpoint, final ExecSSHConnection sshConnection, final LifesizeRoomBookings bookingsToAdd) throws ListenerServiceException.ExternalSystemException {
		final String[] commands = new String[bookingsToAdd.getContacts().size() + bookingsToAdd.getMeetings().size()];
		int commandIndex = 0;
		for (final DirectoryLocalContact directoryLocalContact : bookingsToAdd.getContacts()) {
			commands[commandIndex++] = MessageFormat.format(
					LifesizeRoomExpressSshDispatcher.PUSH_DIRECTORY_COMMAND_PATTERN,
					"local",
					directoryLocalContact.toTerseMode());
		}

		for (final DirectoryMeeting directoryMeeting : bookingsToAdd.getMeetings()) {
			commands[commandIndex++] = MessageFormat.format(
					LifesizeRoomExpressSshDispatcher.PUSH_DIRECTORY_COMMAND_PATTERN,
					"meeting",
					directoryMeeting.toTerseMode());
		}

		this.sendCommands(endpoint, sshConnection, commands);

	}

	/**
	 * Entries are deleted by name only, with contacts deleted before meetings. With nothing to
	 * delete, an empty batch is sent, which sends no command but still checks the connection.
	 */
	private void deleteExistingBookings(final Endpoint endpoint, final ExecSSHConnection sshConnection, final LifesizeRoomBookings bookingsToDelete) throws ListenerServiceException.ExternalSystemException {

		final String[] deleteCommands = new String[bookingsToDelete.getContacts().size() + bookingsToDelete.getMeetings().size()];
		int deleteCommandIndex = 0;
		for (final DirectoryLocalContact directoryLocalContact : bookingsToDelete.getContacts()) {
			deleteCommands[deleteCommandIndex++] = MessageFormat.format(
					LifesizeRoomExpressSshDispatcher.DELETE_LOCAL_CONTACT_COMMAND_PATTERN,
					directoryLocalContact.getName());
		}

		for (final DirectoryMeeting directoryMeeting : bookingsToDelete.getMeetings()) {
			deleteCommands[deleteCommandIndex++] = MessageFormat.format(
					LifesizeRoomExpressSshDispatcher.DELETE_MEETING_COMMAND_PATTERN,
					directoryMeeting.getName());
		}

		this.sendCommands(endpoint, sshConnection, deleteCommands);
	}

	/**
	 * Fetches the bookings on the room that might be overwritten.
	 */
	private LifesizeRoomBookings fetchBookingsToDelete(final Endpoint endpoint, final ExecSSHConnection sshConnection) throws ListenerServiceException.ExternalSystemException {

		// Entries are built with only a name and null for the other fields, because deletion
		// commands use the name alone.
		final LifesizeRoomBookings bookingsToDelete = new LifesizeRoomBookings();

		final List<String> directoryResponses = this.sendCommands(endpoint, sshConnection,
				MessageFormat.format(LifesizeRoomExpressSshDispatcher.LIST_MEETINGS_COMMAND, LifesizeRoomBookings.DIRECTORY_GROUP),
				MessageFormat.format(LifesizeRoomExpressSshDispatcher.LIST_CONTACTS_COMMAND, LifesizeRoomBookings.DIRECTORY_GROUP));

		// Reply index 0 answers the meeting listing and index 1 the contact listing, matching the
		// order of the commands above.
		for (final String meetingName : LifesizeRoomExpressSshDispatcher.parseDirectoryNames(directoryResponses.get(0))) {
			bookingsToDelete.getMeetings().add(new DirectoryMeeting(meetingName, null));
		}

		for (final String contactName : LifesizeRoomExpressSshDispatcher.parseDirectoryNames(directoryResponses.get(1))) {
			bookingsToDelete.getContacts().add(new DirectoryLocalContact(contactName, null, null));
		}

		return bookingsToDelete;
	}

	/**
	 * Treats the first trimmed line as a header and drops the last two lines. Each remaining line
	 * is cut to the header's name-column width and trimmed. With header "Name    Number", the
	 * separator ends at index 8, so "Room A  1234" gives "Room A". A data line shorter than that
	 * width throws StringIndexOutOfBoundsException. With fewer than four lines, no names are
	 * returned.
	 */
	private static List<String> parseDirectoryNames(final String directoryResponse) {
		final String[] lines = LifesizeRoomExpressSshDispatcher.NEWLINE_PATTERN.split(directoryResponse.trim());
		// The capacity is the line count minus the header and the two trailing lines, floored at
		// zero.
		final List<String> directoryNames = new ArrayList<>(Math.max(0, lines.length - 1 - 2)); //removes header and the two trailing lines

		final String header = lines[0];
		final Matcher matcher = LifesizeRoomExpressSshDispatcher.DIRECTORY_HEADER_SEPARATOR_PATTERN.matcher(header);
		// A header without a double-space run has no detectable column width, so an empty list is
		// returned and nothing gets deleted.
		if (!matcher.find()) {
			LOGGER.error("Could not find the width of the first column in {}", header);
			return directoryNames;
		}
		final int nameColumnWidth = matcher.end();
		for (int lineNum = 1; lineNum < lines.length - 2; ++lineNum) {
			directoryNames.add(lines[lineNum].substring(0, nameColumnWidth).trim());
		}
		return directoryNames;
	}

	/**
	 * Reads the device's max call speed and snaps it to a valid rate. An exact match is kept, and
	 * otherwise the next lower valid rate is used. For example, 1000 passes 896 and stops at 1024
	 * (index 9), giving index 8, which is 896.
	 */
	private String getCallSpeedToDial(final Endpoint endpoint, final ExecSSHConnection sshConnection) throws ListenerServiceException.ExternalSystemException {
		String callSpeedToDial = null;
		final String defaultOutgoingMaxCallSpeedResponse = this.sendCommands(endpoint, sshConnection, LifesizeRoomExpressSshDispatcher.GET_MAX_CALL_SPEED).get(0);
		// Takes the second comma field of the first reply line, so "x,1000" gives "1000"; a line
		// without a comma throws ArrayIndexOutOfBoundsException.
		final String defaultOutgoingMaxCallSpeed = getFirstLine(defaultOutgoingMaxCallSpeedResponse).split(",")[1];
		if (AUTO_CALL_SPEED.equals(defaultOutgoingMaxCallSpeed)) {
			callSpeedToDial = AUTO_CALL_SPEED;
		} else {
			try {
				int defaultCallSpeed = Integer.parseInt(defaultOutgoingMaxCallSpeed);
				for (int validCallSpeedIndex = 0; validCallSpeedIndex < VALID_CALL_SPEEDS.length; ++validCallSpeedIndex) {
					final int validCallSpeed = VALID_CALL_SPEEDS[validCallSpeedIndex];
					if (defaultCallSpeed == validCallSpeed) {
						callSpeedToDial = defaultOutgoingMaxCallSpeed;
						break;
					} else if (defaultCallSpeed < validCallSpeed) {
						// When the value is below the smallest rate, Math.max keeps the index at
						// 0, so 100 dials at 128, which is higher than configured.
						callSpeedToDial = String.valueOf(VALID_CALL_SPEEDS[Math.max(0, validCallSpeedIndex - 1)]);// dial using the valid speed below
						break;
					}
				}

				// Only reached when the value exceeds every entry, so 5000 dials at 4000.
				if (callSpeedToDial == null) {
					// It couldn't find a call speed to dial... user must have defined a speed larger than anything valid... use the largest valid speed.
					callSpeedToDial = String.valueOf(VALID_CALL_SPEEDS[VALID_CALL_SPEEDS.length - 1]);
				}
			} catch (final NumberFormatException ex) {
				// A value that is neither "auto" nor an integer falls back to "auto".
				callSpeedToDial = AUTO_CALL_SPEED;
			}
		}
		return callSpeedToDial;
	}

	/**
	 * Opens and closes its own connection, so successive calls through this overload each use a
	 * separate connection.
	 */
	private List<String> sendCommands(final Endpoint endpoint, final String... commands) throws ListenerServiceException.ExternalSystemException {
		try (ExecSSHConnection sshConnection = this.sshConnectionProvider.get()) {
			sshConnection.open(endpoint);

			return this.sendCommands(endpoint, sshConnection, commands);
		}
	}

	private List<String> sendCommands(final Endpoint endpoint, final ExecSSHConnection sshConnection, final String... commands) throws ListenerServiceException.ExternalSystemException {
		// Checked before any command is sent, so a connection that failed to open surfaces as an
		// ExternalSystemResponseException that names the SSH target instead of a failure on the
		// first command.
		if (!sshConnection.isConnected()) {
			throw new ListenerServiceException.ExternalSystemResponseException("SSH failed to connect!", null, endpoint,
					"ssh " + endpoint.getUsername() + "@" + endpoint.getIpAddress() + ":" + endpoint.getPort(), null);
		}

		// Commands run one after another, and each reply is stored at its command's index; an
		// empty command array yields an empty list.
		final List<String> results = new ArrayList<>(commands.length);
		for (final String command : commands) {
			results.add(sshConnection.call(command));
		}
		return results;
	}

	private static final String getFirstLine(final String multipleLines) {
		// The split limit of 2 stops after the first newline; text without a newline is returned
		// whole.
		return LifesizeRoomExpressSshDispatcher.NEWLINE_PATTERN.split(multipleLines, 2)[0];
	}

	/**
	 * Scans the lines for the first one with exactly two comma fields whose trimmed key matches,
	 * ignoring case, and returns its trimmed value; "Software Version, abc" gives "abc". A value
	 * that itself contains a comma makes its line be skipped.
	 */
	private static final String getFirstValueWithKey(final String multipleLines, final String key) {
		if (multipleLines == null) {
			return null;
		}

		String retValue = null;
		String[] lines = null;
		String[] values = null;

		lines = LifesizeRoomExpressSshDispatcher.NEWLINE_PATTERN.split(multipleLines);

		for (String line : lines) {
			values = line.split(",");
			if (values.length != 2) {
				continue;
			}

			if (values[0].trim().equalsIgnoreCase(key)) {
				retValue = values[1].trim();
				break;
			}
		}

		return retValue;
	}

	/**
	 * Looks only at the first line with exactly two comma fields and stops there in every case. If
	 * that line's first field is empty, "error" or "ok" (ignoring case), the result is null;
	 * otherwise the two trimmed fields are joined with delim.
	 */
	private static final String getFirstLineToString(final String multipleLines, final String delim) {
		if (multipleLines == null) {
			return null;
		}

		String retValue = null;
		String[] lines = null;
		String[] values = null;
		String value = null;

		lines = LifesizeRoomExpressSshDispatcher.NEWLINE_PATTERN.split(multipleLines);

		for (String line : lines) {
			values = line.split(",");
			if (values.length != 2) {
				continue;
			}

			value = values[0].trim();

			if (value.length() > 0 && !"error".equalsIgnoreCase(value) && !"ok".equalsIgnoreCase(value)) {
				retValue = value + delim + values[1].trim();
			}

			break;
		}

		return retValue;
	}

	@Override
	public ControlProtocol getControlProtocol() {
		// Identifies this dispatcher as the SSH control protocol for these endpoints.
		return ControlProtocol.LIFESIZE_SSH;
	}

}

package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Directory entries for a Lifesize Room or Express: local contacts and the meetings that call them.
 */
public class LifesizeRoomBookings {

	/**
	 * The directory group every pushed entry belongs to, so that a later push can list and delete them.
	 */
	public static final String DIRECTORY_GROUP = ResourceBundle.getBundle("messages", Locale.getDefault()).getString("bluejeans");

	/**
	 * The factory adds one contact and one meeting per booking. Index i of each list therefore
	 * belongs to the same meeting, and the lists are handed out live for filling.
	 */
	private final List<DirectoryLocalContact> contacts = new ArrayList<>();
	private final List<DirectoryMeeting> meetings = new ArrayList<>();

	public List<DirectoryLocalContact> getContacts() {
		return this.contacts;
	}

	public List<DirectoryMeeting> getMeetings() {
		return this.meetings;
	}
}

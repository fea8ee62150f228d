package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

/**
 * A meeting directory entry on a Lifesize Room or Express: a name and the local contact it calls.
 */
public class DirectoryMeeting {

	private final String name;
	private final DirectoryLocalContact contact;

	public DirectoryMeeting(final String name, final DirectoryLocalContact contact) {
		this.name = name;
		this.contact = contact;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The arguments that follow "set directory meeting" to create this meeting in the pushed group.
	 */
	public String toTerseMode() {
		// The meeting refers to its contact by name only. It uses the same group, so both entries
		// land where a later push looks for them.
		return "-m \"" + this.name + "\" -c \"" + this.contact.getName() + "\" -H \"" + LifesizeRoomBookings.DIRECTORY_GROUP + "\"";
	}
}

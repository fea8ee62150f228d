package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

/**
 * A local directory contact on a Lifesize Room or Express: a name and the number it dials.
 */
public class DirectoryLocalContact {

	private final String name;
	private final String number;
	private final String callSpeed;

	public DirectoryLocalContact(final String name, final String number, final String callSpeed) {
		this.name = name;
		this.number = number;
		this.callSpeed = callSpeed;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The arguments that follow "set directory local" to create this contact in the pushed group.
	 */
	public String toTerseMode() {
		// Name and number go between double quotes with no escaping, so they must not contain a
		// quote. The call speed is not quoted, so it must be a single token.
		return "\"" + this.name + "\" -n \"" + this.number + "\" -b " + this.callSpeed + " -H \"" + LifesizeRoomBookings.DIRECTORY_GROUP + "\"";
	}
}

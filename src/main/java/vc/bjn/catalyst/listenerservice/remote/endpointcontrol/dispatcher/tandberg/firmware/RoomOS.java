package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import org.w3c.dom.Element;

/**
 * Firmware RoomOS, the successor of CE from major version 10 on. It takes the CE commands, but
 * its OBTP needs the endpoint to be SIP registered.
 */
public class RoomOS extends CE {

	/**
	 * The first major version that is RoomOS rather than CE.
	 */
	private static final int FIRST_MAJOR_VERSION = 10;

	/** 
	 * <p> {@inheritDoc}
	 */
	@Override
	public boolean isSupportedVersion(final Element statusEl) {
		// Only a version that CE itself accepts is checked further.
		if (!super.isSupportedVersion(statusEl)) {
			return false;
		}
		// "ce10.3.1" and "roomos11.5.1" split into [ce, 10, 3, 1] and [roomos, 11, 5, 1].
		final String[] parts = VERSION_SPLIT.split(statusEl.getAttribute("version").toLowerCase());
		try {
			// A major version of 9 or below stays CE. A missing second part, or one that is not an
			// int, also counts as not RoomOS.
			return parts.length > 1 && Integer.parseInt(parts[1]) >= FIRST_MAJOR_VERSION;
		} catch (final NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * <p> {@inheritDoc}
	 */
	@Override
	public boolean obtpRequiresSipRegistration() {
		return true;
	}
}

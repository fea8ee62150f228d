package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.room_express;

/**
 * Call state read over SSH from a Lifesize Room or Express: the output of "status call active".
 */
public class ExpressSshEndpointState {
	/**
	 * Package-private; filled and read by classes of this package.
	 */
	String statusCallActive;
}

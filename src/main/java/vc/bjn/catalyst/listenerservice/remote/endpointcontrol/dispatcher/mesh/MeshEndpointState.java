/*
 * Plain bean holding two flags of the Mesh status reply, whether a call is active and whether the
 * microphone is muted; both read false until set.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.mesh;

/**
 * Call state reported by the Mesh service's status resource.
 */
public class MeshEndpointState {

    private boolean callActive;
    private boolean microphoneMuted;

    public boolean isCallActive() {
        return callActive;
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    public void setMicrophoneMuted(boolean microphoneMuted) {
        this.microphoneMuted = microphoneMuted;
    }
}

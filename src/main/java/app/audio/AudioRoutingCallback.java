/*
 * Reacts to audio devices being connected or disconnected by logging it and asking the given
 * AudioRoutingManager to recompute routing; the device arrays are ignored, so every change
 * triggers a full recalculation.
 */
package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioRoutingCallback extends AudioDeviceCallback {
    /**
     * Must be non-null, since both callbacks call it without checking.
     */
    public final AudioRoutingManager routingManager;

    public AudioRoutingCallback(AudioRoutingManager routingManager) {
        this.routingManager = routingManager;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        Logger.logDebug("AudioRoutingManager: Audio devices added, recalculating routing...");
        routingManager.updateRouting();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        Logger.logDebug("AudioRoutingManager: Audio devices removed, recalculating routing...");
        routingManager.updateRouting();
    }
}

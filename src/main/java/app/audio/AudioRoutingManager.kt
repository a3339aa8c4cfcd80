/*
 * Manages call audio on Android by holding transient voice-call audio focus, switching the
 * AudioManager into communication mode and choosing one output route. The route is picked in a
 * fixed priority: wired or USB headset, then wired headphones, then Bluetooth, then the
 * loudspeaker if forced, otherwise the default earpiece. start must run first, because
 * updateRouting does nothing while the manager is not running. After that, device-change callbacks
 * and setSpeakerphoneForced re-run the choice. On API 31+ the route is set through the
 * communication-device API, and older releases toggle Bluetooth SCO and the speakerphone flag
 * instead. stop undoes these steps in reverse and releases focus last.
 */
package app.audio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

/**
 * The Activity is kept only as a Context, which is used for permission checks and to reach the
 * audio service.
 */
class AudioRoutingManager(context: Activity) {
    private val context: Context = context
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Makes start and stop no-ops when repeated, and gates updateRouting so routing is never
     * changed outside a start/stop window.
     */
    private var running = false
    /**
     * Consulted only when no headset, headphones or Bluetooth device is found, so an external
     * device always wins over a forced speaker.
     */
    private var isSpeakerphoneForced = false

    /**
     * Focus changes are only logged and never alter routing; the same listener instance is reused
     * so the legacy abandon call matches the legacy request.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Logger.logDebug("AudioRoutingManager: AudioFocus state changed to: $focusChange")
    }

    /**
     * A single instance is kept so the object registered in start is the same one unregistered in
     * stop.
     */
    private val deviceCallback = AudioRoutingCallback(this)
    /**
     * Built on API 26+ by requestAudioFocus and read back by abandonAudioFocus; while it is still
     * null, abandoning focus returns early without any call.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * The flag is always stored, but it is applied only while running; before start it simply
     * takes effect on the first routing pass.
     */
    fun setSpeakerphoneForced(enabled: Boolean) {
        isSpeakerphoneForced = enabled
        Logger.logDebug("AudioRoutingManager: toggleSpeakerphone set to $enabled")
        updateRouting()
    }

    /**
     * Steps run in order: focus first, then communication mode, then the device callback, and
     * finally the first routing decision.
     */
    fun start() {
        if (running) return
        running = true
        Logger.logDebug("AudioRoutingManager: Starting audio routing management...")
        requestAudioFocus()

        // Set before updateRouting so that the device choice is made while the audio system is
        // already in communication mode.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Device-change events are delivered on the main looper, so they arrive on the main
            // thread.
            audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        }

        updateRouting()
    }

    fun stop() {
        if (!running) return
        running = false
        Logger.logDebug("AudioRoutingManager: Stopping audio routing management...")

        // Unregistering is wrapped in try/catch so that a failure still lets the route, the mode
        // and focus be released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                audioManager.unregisterAudioDeviceCallback(deviceCallback)
            } catch (e: Exception) {
                Logger.logError("Error unregistering audio device callback: ${e.message}")
            }
        }

        // API 31+ drops the chosen communication device, while older releases instead turn SCO and
        // the speakerphone off directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                audioManager.clearCommunicationDevice()
            } catch (e: Exception) {
                Logger.logError("Error clearing communication device: ${e.message}")
            }
        } else {
            stopBluetoothSco()
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }

        // Mode is restored and focus abandoned only after the routes have been released.
        audioManager.mode = AudioManager.MODE_NORMAL
        abandonAudioFocus()
    }

    fun updateRouting() {
        if (!running) return

        // Both branches apply the same priority order, but only the API 31+ branch names an exact
        // device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val devices = audioManager.availableCommunicationDevices
                // USB headsets are grouped with wired headsets because both provide a microphone
                // as well as output.
                val hasWiredHeadset = devices.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }

                // STRICTLY handle Headset without microphone (Wired Headphones)
                val hasWiredHeadphones = devices.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
                
                // Declared as a var because the permission check below may veto Bluetooth even
                // when a device is present.
                var hasBluetooth = devices.any {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                }

                // Validate Bluetooth permission before allowing Bluetooth routing
                if (hasBluetooth && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Logger.logWarning("AudioRoutingManager: Bluetooth communication device found, but missing BLUETOOTH_CONNECT permission.")
                    hasBluetooth = false
                }

                Logger.logDebug("AudioRoutingManager (API 31+): Device check - hasBluetooth: $hasBluetooth, hasWiredHeadset: $hasWiredHeadset, hasWiredHeadphones: $hasWiredHeadphones, isSpeakerForceOn: $isSpeakerphoneForced")

                // Set target device based on availability and force state
                val targetDevice = if (hasWiredHeadset) {
                    Logger.logDebug("AudioRoutingManager: Selecting Wired/USB Headset device (microphone + output).")
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                } else if (hasWiredHeadphones) {
                    Logger.logDebug("AudioRoutingManager: Selecting Wired Headphones (no mic). Playback will go to headphones, recording will use the built-in phone microphone.")
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
                } else if (hasBluetooth) {
                    Logger.logDebug("AudioRoutingManager: Selecting Bluetooth communication device.")
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                } else if (isSpeakerphoneForced) {
                    Logger.logDebug("AudioRoutingManager: Fallback. Selecting Loudspeaker.")
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                } else {
                    // Clearing the device and the speaker flag hands routing back to the system
                    // default, and the null result skips the setter below.
                    Logger.logDebug("AudioRoutingManager: Fallback. Clearing communication device to default to Earpiece.")
                    audioManager.clearCommunicationDevice()
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = false
                    null
                }

                if (targetDevice != null) {
                    // Only change if it's not already set to the target device
                    val currentDevice = audioManager.communicationDevice
                    // Devices are compared by type only, so another device of the same type that
                    // is already selected is left in place rather than being re-set.
                    if (currentDevice == null || currentDevice.type != targetDevice.type) {
                        Logger.logDebug("AudioRoutingManager: Setting communication device to type: ${targetDevice.type}")
                        // The boolean result is only logged; there is no retry and no fallback to
                        // another device when it is false.
                        val result = audioManager.setCommunicationDevice(targetDevice)
                        Logger.logDebug("AudioRoutingManager: setCommunicationDevice returned: $result")
                    } else {
                        Logger.logDebug("AudioRoutingManager: Communication device is already set to type: ${targetDevice.type}")
                    }

                    // Keep the speakerphone flag in line with the target device
                    if (targetDevice.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        audioManager.isSpeakerphoneOn = true
                    } else if (targetDevice.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        audioManager.isSpeakerphoneOn = false
                    }
                } else {
                    Logger.logDebug("AudioRoutingManager: Target communication device was cleared or not specified.")
                }
            } catch (e: Exception) {
                Logger.logError("AudioRoutingManager: Error updating audio routing using CommunicationDevice API: ${e.message}")
            }
        } else {
            // Fallback SDK < 31
            var hasBluetooth = false
            var hasWiredHeadset = false
            var hasWiredHeadphones = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23–30 the output list is scanned, and here A2DP counts as Bluetooth,
                // unlike on API 31+.
                val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                for (device in outputs) {
                    when (device.type) {
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> hasWiredHeadphones = true
                        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET -> hasWiredHeadset = true
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> hasBluetooth = true
                    }
                }
            } else {
                // Before API 23 only these booleans are available, so headphones without a
                // microphone cannot be detected and hasWiredHeadphones stays false.
                hasBluetooth = audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn
                hasWiredHeadset = audioManager.isWiredHeadsetOn
            }

            Logger.logDebug("AudioRoutingManager (Legacy): Device check - hasBluetooth: $hasBluetooth, hasWiredHeadset: $hasWiredHeadset, hasWiredHeadphones: $hasWiredHeadphones, isSpeakerForceOn: $isSpeakerphoneForced")

            when {
                // Both wired cases stop SCO before turning the speaker off, so audio is not left
                // on a Bluetooth link.
                hasWiredHeadset -> {
                    Logger.logDebug("AudioRoutingManager: Routing to Wired Headset")
                    stopBluetoothSco()
                    audioManager.isSpeakerphoneOn = false
                }
                hasWiredHeadphones -> {
                    Logger.logDebug("AudioRoutingManager: Routing to Wired Headphones (No mic). Recording will default to built-in mic.")
                    stopBluetoothSco()
                    audioManager.isSpeakerphoneOn = false
                }
                hasBluetooth -> {
                    Logger.logDebug("AudioRoutingManager: Routing to Bluetooth Headset")
                    // The speaker flag is not set here; startBluetoothSco clears it only when it
                    // actually enables SCO.
                    startBluetoothSco()
                }
                else -> {
                    // With nothing external present the forced flag is written directly, and false
                    // leaves the earpiece as the route.
                    Logger.logDebug("AudioRoutingManager: Fallback. Speakerphone = $isSpeakerphoneForced")
                    stopBluetoothSco()
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = isSpeakerphoneForced
                }
            }
        }
    }

    /**
     * Requests transient focus for voice communication and accepts delayed gain, so the result may
     * be delayed rather than granted; it is only logged and never checked.
     */
    fun requestAudioFocus() {
        try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()

                // Stored in a field so that abandonAudioFocus can pass the very same request
                // object.
                focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build()

                audioManager.requestAudioFocus(focusRequest!!)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
            Logger.logDebug("AudioRoutingManager: requestAudioFocus ${ if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) "API 26+" else "Legacy" } returned: $result")
        } catch (e: Exception) {
            Logger.logError("AudioRoutingManager: Failed to request audio focus: ${e.message}")
        }
    }

    fun abandonAudioFocus() {
        try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = focusRequest ?: return
                audioManager.abandonAudioFocusRequest(req)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(focusChangeListener)
            }
            Logger.logDebug("AudioRoutingManager: ${ if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) "abandonAudioFocusRequest API 26+" else "abandonAudioFocus Legacy" } returned: $result")
        } catch (e: Exception) {
            Logger.logError("AudioRoutingManager: Failed to abandon audio focus: ${e.message}")
        }
    }

    /**
     * Does nothing when SCO is already on, so repeated routing passes do not restart it. Before
     * enabling SCO the speaker is turned off, then SCO is started and flagged on.
     */
    fun startBluetoothSco() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ without BLUETOOTH_CONNECT, the speakerphone is turned on and the method
            // returns without starting SCO.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Logger.logWarning("AudioRoutingManager: Missing BLUETOOTH_CONNECT permission. Cannot start Bluetooth SCO.")
                audioManager.isSpeakerphoneOn = true
                return
            }
        }

        try {
            if (!audioManager.isBluetoothScoOn) {
                Logger.logDebug("AudioRoutingManager: Enabling Bluetooth SCO...")
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }
        } catch (e: Exception) {
            Logger.logError("AudioRoutingManager: Failed to start Bluetooth SCO: ${e.message}")
        }
    }

    fun stopBluetoothSco() {
        try {
            // SCO is stopped only if it is currently on, and errors are logged and swallowed.
            if (audioManager.isBluetoothScoOn) {
                Logger.logDebug("AudioRoutingManager: Disabling Bluetooth SCO...")
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
            }
        } catch (e: Exception) {
            Logger.logError("AudioRoutingManager: Failed to stop Bluetooth SCO: ${e.message}")
        }
    }
}

/*
 * Checks AudioRoutingManager against Robolectric's AudioManager shadow. Before start() nothing is
 * routed, even with the speaker forced. While running, it sets communication mode, takes audio
 * focus and reroutes when devices come and go. After stop() it returns to normal mode, gives up
 * focus and leaves new devices unrouted.
 */
package com.selrezo.convozen_voicesdk

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.audio.AudioRoutingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRoutingManagerTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val audio = activity.getSystemService(AudioManager::class.java)!!
    private val devices = shadowOf(audio)

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    private fun route(): Int? {
        // Idles the main looper so work posted by device changes runs before the routed device is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return audio.communicationDevice?.type
    }

    @Test
    fun routingFollowsThePriorityOnEveryDeviceChangeWhileRunning() {
        devices.setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        val routing = AudioRoutingManager(activity)
        routing.setSpeakerphoneForced(true)
        assertNull(route())

        routing.start()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertNotNull(devices.lastAudioFocusRequest)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, route())
        val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        devices.addAvailableCommunicationDevice(bluetooth, true)
        // Without BLUETOOTH_CONNECT the SCO device is passed over, so the forced speaker stays.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, route())
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        devices.addAvailableCommunicationDevice(headphones, true)
        // Bluetooth is still available here, so wired headphones rank above it; the next step puts
        // a USB headset above the headphones.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, route())
        val headset = device(AudioDeviceInfo.TYPE_USB_HEADSET)
        devices.addAvailableCommunicationDevice(headset, true)
        assertEquals(AudioDeviceInfo.TYPE_USB_HEADSET, route())
        devices.removeAvailableCommunicationDevice(headset, true)
        devices.removeAvailableCommunicationDevice(headphones, true)
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, route())
        devices.removeAvailableCommunicationDevice(bluetooth, true)
        routing.setSpeakerphoneForced(false)
        // With no preferred device left and the speaker no longer forced, no device is set and
        // speakerphone is off.
        assertNull(route())
        assertFalse(audio.isSpeakerphoneOn)

        routing.stop()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNotNull(devices.lastAbandonedAudioFocusRequest)
        devices.addAvailableCommunicationDevice(headset, true)
        // After stop a new headset no longer changes the route.
        assertNull(route())
    }
}

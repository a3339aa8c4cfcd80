/*
 * Covers start when RECORD_AUDIO is not granted. start adds a PermissionFragment to the activity,
 * and its onRequestPermissionsResult decides the outcome. A denied or empty result sends ERROR,
 * moves the status from CONNECTING to FAILED, leaves no active instance and removes the fragment.
 * A granted microphone goes on to CONNECTED and also removes the fragment. Results are fed by
 * hand.
 */
package com.selrezo.convozen_voicesdk

import android.Manifest
import android.content.pm.PackageManager
import com.selrezo.convozen_voicesdk.DartHost.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionFragmentTest {
    private val host = DartHost(grantMicrophone = false)

    @After
    fun tearDown() = host.close()

    private fun startAndAsk(): PermissionFragment {
        host.call("start", host.callArgs())
        // Without the permission, start must add exactly this one fragment.
        return host.activity.supportFragmentManager.fragments.single() as PermissionFragment
    }

    @Test
    fun aDeniedMicrophoneEndsTheStartWithAnError() {
        val fragment = startAndAsk()
        // Request code 7 is not the fragment's 1001, so it is ignored and the fragment stays
        // added.
        fragment.onRequestPermissionsResult(7, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(fragment.isAdded)
        // A denied RECORD_AUDIO fails the start even though BLUETOOTH_CONNECT was granted.
        fragment.onRequestPermissionsResult(1001,
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))

        assertTrue((host.event("ERROR")["message"] as String).contains("permission"))
        waitFor("FAILED") { "FAILED" in host.statuses() }
        assertEquals(listOf("CONNECTING", "FAILED"), host.statuses())
        assertNull(ConvozenVoiceSDK.getActiveInstance())
        assertTrue(host.activity.supportFragmentManager.fragments.isEmpty())

        // A second start adds a fresh fragment, and an empty result also ends in FAILED.
        startAndAsk().onRequestPermissionsResult(1001, emptyArray(), IntArray(0))
        waitFor("FAILED again") { host.statuses().count { it == "FAILED" } == 2 }
    }

    @Test
    fun aGrantedMicrophoneGoesOnWithTheCall() {
        // Results are matched by permission name, not by position, since RECORD_AUDIO comes second
        // here.
        startAndAsk().onRequestPermissionsResult(1001,
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))

        waitFor("CONNECTED") { "CONNECTED" in host.statuses() }
        assertTrue(host.activity.supportFragmentManager.fragments.isEmpty())
    }
}

/*
 * Checks ConvozenCallService through DartHost. A started call asks for the service, which runs in
 * the foreground with an ongoing notification. Removing the task ends the call, queues it for
 * offline sync and stops the service.
 */
package com.selrezo.convozen_voicesdk

import android.app.Notification
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConvozenCallServiceTest {
    private val host = DartHost()

    @After
    fun tearDown() = host.close()

    private fun runService(intent: Intent) =
        Robolectric.buildService(ConvozenCallService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun theCallRunsAsAForegroundServiceWithItsNotification() {
        host.startCall()
        // Takes the intent that the call passed to startForegroundService from the shadow
        // application and runs the service with it by hand.
        val intent = shadowOf(host.activity.application).nextStartedService
        assertEquals(ConvozenCallService::class.java.name, intent.component!!.className)

        val notification = shadowOf(runService(intent)).lastForegroundNotification
        assertEquals("Active Voice AI Call", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun swipingTheTaskAwayQueuesTheCallAndStopsTheService() {
        val callId = host.startCall()
        val service = runService(Intent(host.activity, ConvozenCallService::class.java))
        service.onTaskRemoved(null)

        assertEquals(callId, (host.event("OFFLINE_SYNC")["data"] as Map<*, *>)["callId"])
        assertEquals("DISCONNECTED", host.statuses().last())
        assertEquals(callId, host.queue().getJSONObject(0)["callId"])
        assertNull(ConvozenVoiceSDK.getActiveInstance())
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A second removal with no active call still stops the service and adds nothing to the one
        // queued record.
        val idle = runService(Intent(host.activity, ConvozenCallService::class.java))
        idle.onTaskRemoved(null)
        assertTrue(shadowOf(idle).isStoppedBySelf)
        assertEquals(1, host.queue().length())
    }
}

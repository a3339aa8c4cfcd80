/*
 * Drives the plugin as Dart would through DartHost and its backend. Tests check replies, the
 * status and event stream, what the backend received and the offline queue. The Thread.sleep calls
 * give the recorder time, as the Device microphone delivers audio at its real pace.
 */
package com.selrezo.convozen_voicesdk

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import app.audio.Logger
import app.audio.MuLawCodec
import com.selrezo.convozen_voicesdk.DartHost.Companion.waitFor
import example.Device
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ConvozenVoicesdkPluginTest {
    private val host = DartHost()
    private val backend = host.backend

    @After
    fun tearDown() = host.close()

    /**
     * Little-endian view for reading WAV header fields: offset 20 is the format, 34 the bits per
     * sample, 40 the data length.
     */
    private fun wav(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun startReturnsTheCallIdAtOnceThenTheStatusesFollow() {
        // start replies with the callId at once, before CONNECTED arrives.
        val callId = host.call("start", host.callArgs()) as String

        assertEquals(callId, ConvozenVoiceSDK.getActiveInstance()!!.getCallId())
        waitFor("CONNECTED") { "CONNECTED" in host.statuses() }
        assertEquals(listOf("CONNECTING", "CONNECTED"), host.statuses())
        // Every event so far carries this call's id.
        assertEquals(setOf(callId), host.events.map { it["callId"] }.toSet())
        val initialize = JSONObject(backend.received["/initialize"]!!.single())
        assertEquals(callId, initialize["callId"])
        assertEquals("reg-1", initialize["registerId"])
        assertEquals("L-9", initialize.getJSONObject("metadata")["leadId"])
    }

    @Test
    fun stopUploadsTheRecordingThenDisposesAndSendsTheWebhook() {
        val callId = host.startCall()
        Thread.sleep(500)
        host.call("stop")

        val payload = host.event("DISPOSE")["payload"] as Map<*, *>
        assertEquals("${backend.url}/recordings/$callId", payload["recording_url"])
        assertEquals("renewals", payload["campaign"])
        assertTrue(payload.containsKey("hangup_time"))
        assertEquals("DISCONNECTED", host.statuses().last())
        assertNull(ConvozenVoiceSDK.getActiveInstance())
        val recording = wav(backend.recordings[callId]!!)
        assertEquals(1, recording.getShort(20).toInt())
        assertEquals(recording.capacity() - 44, recording.getInt(40))
        // 500 ms of recording should give at least 6400 bytes, 0.4 s of 16-bit audio at 8000
        // samples a second.
        assertTrue(recording.getInt(40) >= 2 * 8000 * 4 / 10)
        assertEquals(payload["recording_url"], JSONObject(backend.received["/dispose"]!!.single())["recording_url"])
        assertEquals(callId, JSONObject(backend.received["/webhook"]!!.single())["callId"])
        // After delivery the local wav file is gone.
        assertFalse(File(host.activity.filesDir, "$callId.wav").exists())
    }

    @Test
    fun whileMutedTheCallRecordsSilence() {
        val callId = host.startCall()
        host.call("muteMic", mapOf("muted" to true))
        Thread.sleep(400)
        host.call("muteMic", mapOf("muted" to false))
        Thread.sleep(400)
        host.call("stop")
        host.event("DISPOSE")

        val samples = wav(backend.recordings[callId]!!).position(44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val pcm = ShortArray(samples.remaining()).also { samples.get(it) }
        var silence = 0
        var longestSilence = 0
        for (sample in pcm) {
            silence = if (sample == 0.toShort()) silence + 1 else 0
            longestSilence = maxOf(longestSilence, silence)
        }
        // 400 ms muted should give at least 1600 zero samples in a row, 0.2 s, leaving room for
        // chunk edges; the last 800 samples, one chunk, come from the unmuted tone.
        assertTrue("longest silence: $longestSilence samples", longestSilence >= 1600)
        assertTrue(pcm.takeLast(800).any { it != 0.toShort() })
    }

    @Test
    fun toggleSpeakerphoneForcesTheLoudspeaker() {
        val audio = host.activity.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        host.startCall()

        host.call("toggleSpeakerphone", mapOf("useSpeaker" to true))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        assertTrue(audio.isSpeakerphoneOn)
        host.call("toggleSpeakerphone", mapOf("useSpeaker" to false))
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun getCallIdGivesTheCurrentCallOrNothing() {
        assertEquals("", host.call("getCallId"))
        val callId = host.call("start", host.callArgs())
        assertEquals(callId, host.call("getCallId"))
    }

    @Test
    fun getCallDetailsGivesTheCallAndItsStatus() {
        assertEquals(mapOf("callId" to "", "status" to "IDEAL"), host.call("getCallDetails"))
        val callId = host.startCall()
        assertEquals(mapOf("callId" to callId, "status" to "CONNECTED"), host.call("getCallDetails"))
    }

    @Test
    fun setDebugModeSwitchesLoggingAndErrorEvents() {
        host.call("setDebugMode", mapOf("isDebug" to false))
        assertFalse(Logger.debugEnabled)
        // Bad start arguments produce an ERROR event only in debug mode, so two bad starts, one
        // with debug off and one with it on, give exactly one.
        host.reply("start", "not a map")
        host.call("setDebugMode", mapOf("isDebug" to true))
        assertTrue(Logger.debugEnabled)
        host.reply("start", "not a map")

        assertEquals(1, host.events.count { it["eventCode"] == "ERROR" })
    }

    @Test
    fun otherMethodsAreNotImplementedAndFailuresGiveAnErrorResult() {
        assertTrue(host.reply("dial").notImplemented)
        // start with a list instead of a map gives the VOICE_SDK_ERROR code.
        assertEquals("VOICE_SDK_ERROR", host.reply("start", listOf("agentId")).error)
    }

    @Test
    fun theEngineAndActivityHooksKeepTheBridgeCurrent() {
        // Without an activity, start replies with an empty id; after reattaching a call starts,
        // and detaching from the engine ends it and leaves the channel unanswered.
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals("", host.call("start", host.callArgs()))
        host.plugin.onReattachedToActivityForConfigChanges(host.activityBinding)
        host.startCall()

        host.plugin.onDetachedFromEngine(host.engine)
        waitFor("DISCONNECTED") { "DISCONNECTED" in host.statuses() }
        assertNull(ConvozenVoiceSDK.getActiveInstance())
        assertTrue(host.reply("getCallId").notImplemented)
    }

    @Test
    fun aFailingInitializeCallEndsTheCallBeforeItConnects() {
        host.call("start", host.callArgs("initialize_call_api" to "${backend.url}/down"))

        // The backend's /down path answers 404, which reaches the ERROR message through
        // initializeCall.
        assertTrue((host.event("ERROR")["message"] as String).contains("404"))
        waitFor("FAILED") { "FAILED" in host.statuses() }
        assertEquals(listOf("CONNECTING", "FAILED"), host.statuses())
        assertNull(ConvozenVoiceSDK.getActiveInstance())
        // stop after a failed call must send neither DISPOSE nor OFFLINE_SYNC.
        host.call("stop")
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(host.events.any { it["eventCode"] == "DISPOSE" || it["eventCode"] == "OFFLINE_SYNC" })
    }

    @Test
    fun aFailingDisposeQueuesTheRecordForOfflineSync() {
        val callId = host.startCall("call_dispose_api" to "${backend.url}/down")
        host.call("stop")

        val data = host.event("OFFLINE_SYNC")["data"] as Map<*, *>
        assertEquals(callId, data["callId"])
        val queued = host.queue().getJSONObject(0)
        assertEquals(callId, queued["callId"])
        // The queued record keeps the upload's recording_url, which stop copies back from
        // syncItem's copy of the payload.
        assertEquals("${backend.url}/recordings/$callId", queued.getJSONObject("disposePayload")["recording_url"])
        // No webhook is sent when dispose fails.
        assertNull(backend.received["/webhook"])
    }

    @Test
    fun aStreamedUploadGivesTheDisposePayloadItsRecordingUrl() {
        val callId = host.startCall("isStreamUpload" to true)
        Thread.sleep(500)
        host.call("stop")

        val payload = host.event("DISPOSE")["payload"] as Map<*, *>
        assertEquals("${backend.url}/recordings/$callId", payload["recording_url"])
        val streamed = backend.recordings[callId]!!
        // The streamed bytes are raw audio with no RIFF header.
        assertFalse(String(streamed, 0, 4) == "RIFF")
        assertTrue(streamed.size >= 2 * 8000 * 4 / 10)
        assertFalse(File(host.activity.filesDir, "$callId.wav").exists())
    }

    @Test
    fun withoutPcmTheCallRecordsMuLaw() {
        // A constant microphone, so every mu-law byte must equal the encoding of 1000.
        Device.microphone { 1000 }
        val statuses = mutableListOf<String>()
        val config = ConvozenConfig("agent-7", "0801", "org-1", "renewals", "outbound", isPcm = false)
        val sdk = ConvozenVoiceSDK(host.activity, config, object : ConvozenListener {
            override fun onStatusChange(status: String) { statuses.add(status) }
            override fun onError(message: String) {}
            override fun onDispose(payload: Map<String, Any?>) {}
            override fun onOfflineSync(data: Map<String, Any?>) {}
        })
        sdk.start()
        waitFor("CONNECTED") { "CONNECTED" in statuses }
        Thread.sleep(300)
        sdk.stop()

        val recording = wav(File(host.activity.filesDir, "${sdk.getCallId()}.wav").readBytes())
        assertEquals(7, recording.getShort(20).toInt())
        assertEquals(8, recording.getShort(34).toInt())
        val data = ByteArray(recording.getInt(40)).also { recording.position(44).get(it) }
        // 300 ms after CONNECTED should give at least 1600 bytes, 0.2 s at 8 bits a sample.
        assertTrue(data.size >= 8000 * 2 / 10)
        assertTrue(data.all { it == MuLawCodec.encodeMuLaw(shortArrayOf(1000))[0] })
    }
}

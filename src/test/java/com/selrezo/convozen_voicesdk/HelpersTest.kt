/*
 * Checks four app.audio helpers: the mu-law round trip and its clipping, QueueRequestBody
 * streaming from another thread, timestamp field building, and Logger's debug switch. It runs
 * under Robolectric so that android.util.Log output reaches ShadowLog.
 */
package com.selrezo.convozen_voicesdk

import android.util.Log
import app.audio.Logger
import app.audio.MuLawCodec
import app.audio.QueueRequestBody
import app.audio.TimeUtils
import kotlin.concurrent.thread
import kotlin.math.abs
import okhttp3.MediaType.Companion.toMediaType
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun muLawRoundTripsWithinTheCodecStepAndClipsTheExtremes() {
        // There are 9362 samples stepping by 7 from -32768 up to 32759, covering nearly the whole
        // 16-bit range.
        val pcm = ShortArray(65536 / 7) { (-32768 + 7 * it).toShort() }
        val decoded = MuLawCodec.decodeMuLaw(MuLawCodec.encodeMuLaw(pcm))
        for (i in pcm.indices) {
            val sample = pcm[i].toInt()
            // Larger magnitudes are clipped, so they are left out of the error bound. For example,
            // sample 1000 may be off by up to (1000+132)/32 = 35.
            if (abs(sample) <= 32635) {
                // Each segment's step is twice the one below; the decoder answers its middle.
                assertTrue("$sample -> ${decoded[i]}", abs(decoded[i] - sample) <= (abs(sample) + 132) / 32)
            }
        }
        // Values at and beyond the clip level share one code on each side.
        val extremes = MuLawCodec.encodeMuLaw(shortArrayOf(32767, 32635, -32768, -32635))
        assertEquals(extremes[0], extremes[1])
        assertEquals(extremes[2], extremes[3])
        assertEquals(listOf<Short>(32124, -32124), MuLawCodec.decodeMuLaw(byteArrayOf(extremes[0], extremes[2])).toList())
    }

    @Test
    fun queueRequestBodyWritesChunksInOrderUntilFinish() {
        val body = QueueRequestBody("audio/L16".toMediaType())
        val sink = Buffer()
        // writeTo blocks on this thread, writing chunks as they are enqueued.
        val writer = thread { body.writeTo(sink) }
        body.enqueue("first ".toByteArray())
        // The pause lets the first chunk be written while the body is still open.
        Thread.sleep(120)
        body.enqueue("second".toByteArray())
        body.finish()
        // Bytes enqueued after finish must not reach the sink.
        body.enqueue(" dropped".toByteArray())
        writer.join(2000)

        // The join timeout is 2 s, so a writer still alive means writeTo never returned after
        // finish.
        assertTrue(!writer.isAlive)
        assertEquals("first second", sink.readUtf8())
    }

    @Test
    fun timestampFieldsTakeTheCreatedTimeButForTheHangup() {
        // Each input becomes its value times 1,000,000 as a string. The hangup field takes 70 and
        // the other six fields take 10.
        val fields = TimeUtils.buildTimestampFields(10, 70)
        assertEquals("70000000", fields["hangup_time"])
        assertEquals(setOf("10000000"), (fields - "hangup_time").values.toSet())
        assertEquals(6, (fields - "hangup_time").size)
    }

    @Test
    fun loggerWritesOnlyWhileSwitchedOn() {
        Logger.setDebug(false)
        // Suppressed even at error level, because debug is off.
        Logger.logError("hidden")
        Logger.setDebug(true)
        Logger.logWarning("shown")

        val messages = ShadowLog.getLogsForTag("VoiceSDK").map { it.type to it.msg }
        assertEquals(listOf(Log.WARN to "shown"), messages)
    }
}

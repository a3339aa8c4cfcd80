/*
 * Runs OfflineSyncManager against the local CallBackend. Calls are queued in shared preferences,
 * and a pass uploads the wav, posts dispose with the returned recording_url, posts the webhook and
 * deletes the file. The tests cover delivery once online, which records stay after failures, that
 * a pass never runs in parallel with another, and ConvozenSyncWorker under WorkManager's test
 * driver. Each test takes its app, backend and queue reader from a DartHost and closes it
 * afterwards.
 */
package com.selrezo.convozen_voicesdk

import android.app.Notification
import android.content.Context
import android.content.ContextWrapper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.selrezo.convozen_voicesdk.DartHost.Companion.waitFor
import example.Device
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class OfflineSyncManagerTest {
    private val host = DartHost()
    private val backend = host.backend
    private val app = host.activity.application

    @After
    fun tearDown() = host.close()

    /**
     * The wav holds "RIFF" plus the id, so an upload can be matched to its call. An empty path
     * gives an empty endpoint, and "down" is a path the backend answers with 404.
     */
    private fun record(callId: String, upload: String = "recordings", dispose: String = "dispose", webhook: String = "webhook"): Map<String, Any?> {
        val wav = File(app.filesDir, "$callId.wav").apply { writeBytes("RIFF$callId".toByteArray()) }
        fun endpoint(path: String) = if (path.isEmpty()) "" else "${backend.url}/$path"
        return mapOf(
            "callId" to callId, "wavPath" to wav.path,
            "uploadApi" to endpoint(upload), "disposeApi" to endpoint(dispose), "webhookApi" to endpoint(webhook),
            "disposePayload" to mapOf("callId" to callId), "webhookPayload" to mapOf("callId" to callId)
        )
    }

    @Test
    fun aQueuedCallIsDeliveredOnceTheNetworkHasInternet() {
        val manager = OfflineSyncManager(app)
        manager.start()
        manager.queueOfflineCall(record("c1"))
        // Gives the started manager time to act while the device is still offline; nothing may be
        // sent.
        Thread.sleep(300)
        assertEquals(1, host.queue().length())
        assertEquals(null, backend.received["/dispose"])

        Device.goOnline(app)
        waitFor("the queue to drain") { host.queue().length() == 0 }
        assertEquals("RIFFc1", String(backend.recordings["c1"]!!))
        // The dispose body carries the URL the backend returned for this upload.
        assertEquals("${backend.url}/recordings/c1", JSONObject(backend.received["/dispose"]!!.single())["recording_url"])
        assertEquals("c1", JSONObject(backend.received["/webhook"]!!.single())["callId"])
        assertFalse(File(app.filesDir, "c1.wav").exists())
        manager.stop()
    }

    @Test
    fun failedUploadsAndDisposesStayWithOneMoreRetryAndBrokenRecordsArePurged() {
        val manager = OfflineSyncManager(app)
        manager.queueOfflineCall(record("upload-down", upload = "down"))
        manager.queueOfflineCall(record("dispose-down", dispose = "down"))
        manager.queueOfflineCall(record("webhook-down", webhook = "down"))
        manager.queueOfflineCall(record("no-endpoint", "", "", ""))
        Device.goOnline(app)
        // Called directly, and the assertions read its results right after it returns.
        manager.processOfflineQueue()

        val left = host.queue()
        // Only a failed upload or dispose keeps its record. A failed webhook is dropped because
        // dispose already went through, and a record with no endpoints is purged.
        assertEquals(listOf("upload-down", "dispose-down"), (0 until left.length()).map { left.getJSONObject(it)["callId"] })
        assertEquals(listOf(1, 1), (0 until left.length()).map { left.getJSONObject(it)["retryCount"] })
        assertEquals(listOf("webhook-down"), backend.received["/dispose"]!!.map { JSONObject(it)["callId"] })
    }

    @Test
    fun aCallQueuedWhileAPassRunsIsKeptAndDeliveredByTheNextPassNotAParallelOne() {
        // A loopback socket that accepts but never answers, so the slow upload hangs there.
        val hanging = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val manager = OfflineSyncManager(app)
        manager.queueOfflineCall(record("slow") + ("uploadApi" to "http://127.0.0.1:${hanging.localPort}/"))
        Device.goOnline(app)
        thread { manager.processOfflineQueue() }
        // This returns only once the upload has connected, so the first pass is now in progress.
        val upload = hanging.accept()

        OfflineSyncManager(app).queueOfflineCall(record("c3"))
        hanging.soTimeout = 1000
        // A parallel pass would retry "slow" and connect to this socket again. A one-second
        // timeout with no connection shows that none started.
        assertThrows(SocketTimeoutException::class.java) { hanging.accept() }
        hanging.close()
        // Closing both ends fails the slow upload, so "slow" stays queued and the next pass
        // delivers c3.
        upload.close()

        waitFor("the pass after the slow one") { host.queue().length() == 1 }
        assertEquals("c3", JSONObject(backend.received["/dispose"]!!.single())["callId"])
        assertEquals("slow", host.queue().getJSONObject(0)["callId"])
    }

    @Test
    fun theSyncWorkerIsEnqueuedAndDrainsTheQueue() {
        // With SynchronousExecutor, work runs on the calling thread, so states can be read right
        // after each step.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        OfflineSyncManager(app).queueOfflineCall(record("c2"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ConvozenBackgroundSync").get().single()
        // The work stays ENQUEUED while its constraints are unmet.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(1, host.queue().length())

        Device.goOnline(app)
        // Runs the worker at once, which is why SUCCEEDED can be asserted on the next line.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state)
        assertEquals(0, host.queue().length())
        assertEquals("c2", JSONObject(backend.received["/dispose"]!!.single())["callId"])
    }

    @Test
    fun theSyncWorkerRetriesOnAnExceptionAndHasItsNotification() {
        // The wrapper is its own application context and returns null for the connectivity
        // service, so the worker gets no ConnectivityManager.
        val noNetworkService = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getSystemService(name: String): Any? =
                if (name == Context.CONNECTIVITY_SERVICE) null else super.getSystemService(name)
        }
        val worker = TestWorkerBuilder.from(noNetworkService, ConvozenSyncWorker::class.java, Executors.newSingleThreadExecutor()).build()

        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        val info = worker.foregroundInfo
        assertEquals(1002, info.notificationId)
        assertEquals("Syncing call data", info.notification.extras.getString(Notification.EXTRA_TITLE))
    }
}

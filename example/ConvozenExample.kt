/*
 * The start: does a Flutter host's part and no more (the engine binding, the plugin attached to
 * it, a host FragmentActivity with the microphone granted, WorkManager initialised as an app's
 * start-up would, the network online), then calls the plugin as Dart would, against the backend
 * stand-in. It prints each reply, each Callbacks event and what the backend stored.
 * Run: mvn test -Dtest=ConvozenExample. Any call argument can be changed with -Dcall.<key>=<value>,
 * where {backend} stands for the backend's URL: -Dcall.isStreamUpload=true, or an endpoint that
 * is down, -Dcall.call_dispose_api={backend}/down.
 */
package example

import android.Manifest
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.work.testing.WorkManagerTestInitHelper
import backend.CallBackend
import com.selrezo.convozen_voicesdk.ConvozenVoicesdkPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConvozenExample {
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    private val messenger = BinaryMessenger { _, call ->
        println("event    ${call.method} ${call.arguments}")
        events.add(call.arguments as Map<*, *>)
    }

    private fun dart(method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: Any? = null
        messenger.callFromDart("convozen.voicesdk/channel", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        println("dart     $method ${arguments ?: ""} -> $reply")
        return reply
    }

    /** Lets the call run for the given time, delivering the events the plugin posts. */
    private fun run(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** The arguments of Dart's start call, with the endpoints on the backend at [backend]. */
        fun callArguments(backend: String): MutableMap<String, Any?> = mutableMapOf(
            "agentId" to "agent-7", "fromDID" to "08012345678", "orgId" to "org-1",
            "campaign" to "renewals", "process" to "outbound", "toNumber" to "5550100",
            "agentName" to "Asha", "orgName" to "Acme", "modeOfCalling" to "manual",
            "initialize_call_api" to "$backend/initialize", "initialize_call_token" to "init-token",
            "recording_dispose_api" to "$backend/recordings", "recording_dispose_token" to "rec-token",
            "call_dispose_api" to "$backend/dispose", "call_dispose_token" to "dispose-token",
            "dispose_webhook_api" to "$backend/webhook", "dispose_webhook_token" to "hook-token",
            "register_id" to "reg-1", "metadata" to mapOf("leadId" to "L-9"), "isDebug" to true
        )
    }

    @Test
    fun call() {
        CallBackend().use { backend ->
            val plugin = ConvozenVoicesdkPlugin()
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            plugin.onAttachedToActivity { activity }
            // An app's start-up initialises WorkManager; its test initialiser does that here, as
            // WorkManager's own start-up wants its R class, which AARs don't carry.
            WorkManagerTestInitHelper.initializeTestWorkManager(activity.application)
            Device.goOnline(activity)
            Device.microphone(Device::tone)

            val args = callArguments(backend.url)
            for (key in System.getProperties().stringPropertyNames().filter { it.startsWith("call.") }) {
                val value = System.getProperty(key).replace("{backend}", backend.url)
                args[key.removePrefix("call.")] = value.toBooleanStrictOrNull() ?: value
            }

            dart("setDebugMode", mapOf("isDebug" to true))
            dart("start", args)
            run(10_000) { events.any { it["status"] == "CONNECTED" || it["status"] == "FAILED" } }
            run(1000)
            dart("muteMic", mapOf("muted" to true))
            run(500)
            dart("muteMic", mapOf("muted" to false))
            dart("toggleSpeakerphone", mapOf("useSpeaker" to true))
            dart("getCallId")
            dart("getCallDetails")
            run(1000)
            dart("stop")
            run(15_000) { events.any { it["eventCode"] == "DISPOSE" || it["eventCode"] == "OFFLINE_SYNC" } }
            run(500)

            for ((callId, audio) in backend.recordings) {
                val wav = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
                val seconds = if (String(audio, 0, 4) == "RIFF") wav.getInt(40).toDouble() / wav.getInt(28) else audio.size / 16000.0
                println("backend  recording $callId: ${audio.size} bytes, %.1f s of audio".format(seconds))
            }
            for (path in listOf("/initialize", "/dispose", "/webhook")) {
                println("backend  $path: ${backend.received[path] ?: "nothing"}")
            }
            val queue = activity.getSharedPreferences("ConvozenOfflineSyncPrefs", 0).getString("offline_calls_queue", "[]")
            println("queue    $queue")
        }
    }
}

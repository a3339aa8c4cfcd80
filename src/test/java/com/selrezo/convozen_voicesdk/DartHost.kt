/*
 * Drives the plugin the way Dart and the engine would. It attaches the plugin to an engine binding
 * and a Robolectric FragmentActivity, sends method calls through the messenger's callFromDart on
 * "convozen.voicesdk/channel", and records every "Callbacks" call the plugin sends back into
 * events. The helpers statuses, event and startCall read that list, and waitFor first pumps the
 * main looper so that posted events arrive. Init clears the SDK statics and sets up the microphone
 * before the plugin attaches. Each test must call close.
 */
package com.selrezo.convozen_voicesdk

import android.Manifest
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.audio.Logger
import backend.CallBackend
import example.ConvozenExample
import example.Device
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Plays the Flutter engine and Dart around the plugin, as an app would join them: the engine
 * binding, a host FragmentActivity, a paced microphone and the backend stand-in.
 */
class DartHost(grantMicrophone: Boolean = true) : AutoCloseable {
    /**
     * The messenger writes here from whatever thread the plugin invokes on, while tests iterate
     * it. A copy-on-write list lets both happen without a ConcurrentModificationException.
     */
    val events = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * The channel name is ignored, and only calls named "Callbacks" are kept. Their arguments must
     * be a Map, or the cast throws inside the plugin's invokeMethod.
     */
    val messenger = BinaryMessenger { _, call -> if (call.method == "Callbacks") events.add(call.arguments as Map<*, *>) }
    val engine = FlutterPlugin.FlutterPluginBinding(messenger)
    val plugin = ConvozenVoicesdkPlugin()
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding { activity }
    val backend = CallBackend()

    init {
        // Robolectric keeps the app's statics from test to test.
        for (name in listOf("activeInstance", "latestConfig")) {
            // Each named static is set to null through reflection. A renamed field makes
            // getDeclaredField throw NoSuchFieldException and fails every test here.
            ConvozenVoiceSDK::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Logger.setDebug(false)
        if (grantMicrophone) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Device.microphone(Device::tone)
        // Engine first, then activity, the same order Flutter uses.
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(activityBinding)
    }

    /**
     * Keeps only the last outcome. For an error it keeps just the code, and a call never answered
     * leaves all three fields at their defaults.
     */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
        override fun notImplemented() { notImplemented = true }
    }

    /**
     * The Reply is returned once callFromDart returns. If no handler is registered on the channel,
     * notImplemented is set.
     */
    fun reply(method: String, arguments: Any? = null) =
        Reply().also { messenger.callFromDart("convozen.voicesdk/channel", method, arguments, it) }

    /**
     * Errors and notImplemented both read as null here.
     */
    fun call(method: String, arguments: Any? = null): Any? = reply(method, arguments).value

    /**
     * Later pairs override keys from callArguments. For example, callArgs("x" to null) maps x to
     * null rather than removing it.
     */
    fun callArgs(vararg changes: Pair<String, Any?>): Map<String, Any?> =
        ConvozenExample.callArguments(backend.url) + changes

    fun statuses() = events.filter { it["eventCode"] == "STATUS" }.map { it["status"] }

    /**
     * Returns the earliest event with that code, not the newest.
     */
    fun event(code: String): Map<*, *> {
        waitFor(code) { events.any { it["eventCode"] == code } }
        return events.first { it["eventCode"] == code }
    }

    /**
     * When nothing is stored, the default "[]" gives length 0.
     */
    fun queue() = JSONArray(
        activity.getSharedPreferences("ConvozenOfflineSyncPrefs", 0).getString("offline_calls_queue", "[]")
    )

    fun startCall(vararg changes: Pair<String, Any?>): String {
        // If start answers with an error, value is null and the cast throws.
        val callId = call("start", callArgs(*changes)) as String
        waitFor("CONNECTED") { "CONNECTED" in statuses() }
        return callId
    }

    override fun close() {
        ConvozenVoiceSDK.getActiveInstance()?.stop()
        backend.close()
        ShadowAudioRecord.clearSource()
    }

    companion object {
        /** Runs the main looper, where the bridge posts its events, until the condition holds. */
        fun waitFor(what: String, condition: () -> Boolean) {
            // The deadline is checked only after the condition, so the condition always gets one
            // last try. The sleep gives background threads time between looper runs.
            val deadline = System.currentTimeMillis() + 15_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                Thread.sleep(20)
            }
        }
    }
}

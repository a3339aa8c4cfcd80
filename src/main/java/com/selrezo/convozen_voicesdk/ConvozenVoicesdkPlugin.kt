/*
 * Exposes a native voice-call SDK to Dart over one method channel, relaying each call by name to a
 * bridge object built from that channel. The engine attach hook must run first, because it creates
 * the channel and bridge that every other method reads. The activity hooks then keep the bridge's
 * activity reference in step with the host activity across configuration changes. Call-control
 * methods act on the bridge's optional sdk and reply with a null success even when no session
 * exists. Any exception is turned into a Dart-side error instead of being thrown further.
 */
package com.selrezo.convozen_voicesdk

import android.app.Activity
import app.audio.ConvozenBridge
import app.audio.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * ConvozenVoicesdkPlugin — Flutter Plugin entry point
 *
 * This class is a lean dispatch layer that delegates every method call
 * to the bridge; no heavy state lives here.
 */
class ConvozenVoicesdkPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * The catch block also uses this channel to push error events back to Dart, so it must be
     * assigned before any call arrives.
     */
    lateinit var channel: MethodChannel
    lateinit var bridge: ConvozenBridge
    @JvmField
    var activity: Activity? = null

    // ── FlutterPlugin ─────────────────────────────────────────────────────────

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "convozen.voicesdk/channel"
        )
        channel.setMethodCallHandler(this)
        // Both lateinit fields are set here, before onMethodCall or any activity hook reads them;
        // the bridge gets the same channel, so both sides talk to Dart over one name.
        bridge = ConvozenBridge(channel)
    }

    // ── MethodChannel.MethodCallHandler ───────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "start" -> {
                    @Suppress("UNCHECKED_CAST")
                    val data = call.arguments as Map<String, Any>
                    result.success(bridge.startCall(data))
                }

                "stop" -> {
                    // With no sdk this does nothing but still replies success, so Dart gets the
                    // same reply whether or not a session existed.
                    bridge.sdk?.stop()
                    result.success(null)
                }

                "muteMic" -> {
                    // A missing or null "muted" argument falls back to false, which unmutes the
                    // microphone.
                    val muted = call.argument<Boolean>("muted") ?: false
                    bridge.sdk?.muteMic(muted)
                    result.success(null)
                }

                "toggleSpeakerphone" -> {
                    val useSpeaker = call.argument<Boolean>("useSpeaker") ?: false
                    bridge.sdk?.toggleSpeakerphone(useSpeaker)
                    result.success(null)
                }

                "getCallId" -> {
                    // Returns the current callId, or an empty string when there is none
                    result.success(bridge.sdk?.callId ?: "")
                }

                "getCallDetails" -> {
                    // Returns a snapshot of session metadata
                    result.success(
                        mapOf(
                            "callId" to (bridge.sdk?.callId ?: ""),
                            "status" to (bridge.sdk?.getCurrentStatus() ?: "IDEAL")
                        )
                    )
                }

                "setDebugMode" -> {
                    // This global flag is also read by the catch block, so it decides whether
                    // failures are echoed as ERROR callbacks.
                    Logger.debugEnabled = call.argument<Boolean>("isDebug") ?: false
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Internal safety net — NEVER crash the host app
            if (Logger.debugEnabled) {
                // In debug mode only, an ERROR event carrying the message is pushed to the Dart
                // "Callbacks" handler before the error result, so Dart sees the failure both as an
                // event and as a failed call.
                channel.invokeMethod(
                    "Callbacks",
                    mapOf(
                        "eventCode" to "ERROR",
                        "message"   to (e.message ?: "Unknown native error")
                    )
                )
            }
            result.error("VOICE_SDK_ERROR", e.message, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed before stopping, so no new calls are dispatched while the session
        // is torn down.
        channel.setMethodCallHandler(null)
        bridge.sdk?.stop()
    }

    // ── ActivityAware ─────────────────────────────────────────────────────────

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Mirrored into the bridge, which keeps its own reference to the current activity.
        bridge.activity = activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Cleared during a configuration change so the bridge does not hold the activity being
        // destroyed; it is restored in onReattachedToActivityForConfigChanges.
        activity = null
        bridge.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        bridge.activity = activity
    }

    override fun onDetachedFromActivity() {
        activity = null
        bridge.activity = null
    }
}

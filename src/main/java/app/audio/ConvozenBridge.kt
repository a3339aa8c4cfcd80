/*
 * Passes voice-call SDK events to Flutter over a method channel and starts calls from
 * Dart-supplied arguments. Each listener callback posts to the main looper and then sends one
 * "Callbacks" message tagged with an eventCode. The activity field must be set before startCall.
 * Each startCall replaces the held SDK, and STATUS events read their call id from whichever
 * instance is held at that moment.
 */
package app.audio

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.selrezo.convozen_voicesdk.ConvozenConfig
import com.selrezo.convozen_voicesdk.ConvozenListener
import com.selrezo.convozen_voicesdk.ConvozenVoiceSDK
import io.flutter.plugin.common.MethodChannel

class ConvozenBridge(private val channel: MethodChannel) : ConvozenListener {
    /**
     * Holds the most recent SDK instance. STATUS events send an empty callId while this is still
     * null.
     */
    var sdk: ConvozenVoiceSDK? = null
    /**
     * If this is still null when startCall runs, startCall returns an empty string and creates no
     * SDK.
     */
    var activity: Activity? = null

    override fun onStatusChange(status: String) {
        // The post moves the invokeMethod call onto the main thread, which Flutter requires for
        // channel calls. SDK callbacks may arrive on other threads.
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod("Callbacks", mapOf(
                "eventCode" to "STATUS",
                "status" to status,
                "callId" to (sdk?.getCallId() ?: "")
            ))
        }
    }

    override fun onError(message: String) {
        Handler(Looper.getMainLooper()).post {
            // The debug flag is read when the posted block runs, not when the error arrives.
            // Errors raised while it is off are dropped.
            if (Logger.debugEnabled) {
                channel.invokeMethod("Callbacks", mapOf(
                    "eventCode" to "ERROR",
                    "message" to message
                ))
            }
        }
    }

    override fun onDispose(payload: Map<String, Any?>) {
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod("Callbacks", mapOf(
                "eventCode" to "DISPOSE",
                "payload" to payload
            ))
        }
    }

    override fun onOfflineSync(data: Map<String, Any?>) {
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod("Callbacks", mapOf(
                "eventCode" to "OFFLINE_SYNC",
                "data" to data
            ))
        }
    }

    /**
     * Missing keys become empty strings. Campaign and process fall back to "convo" when missing or
     * empty, so campaign "" becomes "convo". voiceChannelType becomes "PSTN" only when the key is
     * absent. isDebug and isStreamUpload count only if they are real Booleans; a string "true"
     * gives false.
     */
    fun startCall(args: Map<String, Any?>): String? {
        val act = activity ?: return ""
        val config = ConvozenConfig(
            agentId = args["agentId"]?.toString() ?: "",
            fromDID = args["fromDID"]?.toString() ?: "",
            orgId = args["orgId"]?.toString() ?: "",
            campaign = args["campaign"]?.toString()?.ifEmpty { "convo" } ?: "convo",
            process = args["process"]?.toString()?.ifEmpty { "convo" } ?: "convo",
            initializeCallApi = args["initialize_call_api"]?.toString() ?: "",
            initializeCallToken = args["initialize_call_token"]?.toString() ?: "",
            recordingDisposeApi = args["recording_dispose_api"]?.toString() ?: "",
            recordingDisposeToken = args["recording_dispose_token"]?.toString() ?: "",
            callDisposeApi = args["call_dispose_api"]?.toString() ?: "",
            callDisposeToken = args["call_dispose_token"]?.toString() ?: "",
            disposeWebhookApi = args["dispose_webhook_api"]?.toString() ?: "",
            disposeWebhookToken = args["dispose_webhook_token"]?.toString() ?: "",
            requiredMetadata = (args["metadata"] as? Map<String, Any>) ?: emptyMap(),
            optionalMetadata = emptyMap(),
            isDebug = (args["isDebug"] as? Boolean) ?: false,
            voiceChannelType = args["voiceChannelType"]?.toString() ?: "PSTN",
            isStreamUpload = (args["isStreamUpload"] as? Boolean) ?: false,
            registerId = args["register_id"]?.toString() ?: "",
            registerUrl = args["register_url"]?.toString() ?: "",
            agentName = args["agentName"]?.toString() ?: "",
            orgName = args["orgName"]?.toString() ?: "",
            projectName = args["projectName"]?.toString() ?: "",
            projectId = args["projectId"]?.toString() ?: "",
            toNumber = args["toNumber"]?.toString() ?: "",
            modeOfCalling = args["modeOfCalling"]?.toString() ?: ""
        )

        // The bridge registers itself as listener, so later events flow back through the overrides
        // above. The returned id is read right after start().
        sdk = ConvozenVoiceSDK(act, config, this)
        sdk?.start()
        return sdk?.getCallId()
    }
}

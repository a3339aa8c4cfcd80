/*
 * Keeps a queue of call records in SharedPreferences, stored as a JSON array string, and delivers
 * each record to up to three HTTP endpoints once the device has internet. queueOfflineCall adds a
 * record, schedules a unique WorkManager job that runs ConvozenSyncWorker, and starts a sync
 * attempt in the same process. Those attempts come from triggerSyncIfOnline, which start, the
 * network callback and queueOfflineCall all call. It starts a thread that runs
 * processOfflineQueue, which calls syncItem for each record and writes back only the records that
 * failed, together with any records queued while the pass ran. The syncInProgress flag, shared by
 * all instances and guarded by the companion object's lock, lets only one pass run at a time, so
 * the worker's instance and the SDK's never deliver the same record twice.
 * start registers the network callback and stop removes it.
 */
package com.selrezo.convozen_voicesdk

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.audio.Logger
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OfflineSyncManager(private val context: Context) {
    /**
     * All queue state is kept under the key "offline_calls_queue", and the init block reads
     * "isDebug" from the same file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("ConvozenOfflineSyncPrefs", Context.MODE_PRIVATE)
    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val httpClient = OkHttpClient()
    companion object {
        /**
         * Only processOfflineQueue sets this to true, and it does so under the lock; its finally
         * block clears it. triggerSyncIfOnline reads it only as an early exit, so
         * processOfflineQueue checks it again before starting.
         */
        private var syncInProgress = false
    }
    /**
     * Registered by start for networks that have the INTERNET capability. onAvailable and
     * onCapabilitiesChanged can both fire for the same network, and syncInProgress absorbs the
     * duplicate triggers.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Logger.logDebug("Network connected. Triggering sync check...")
            triggerSyncIfOnline()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            Logger.logDebug("Network capabilities changed: hasInternet=$hasInternet, isValidated=$isValidated")
            // Only the INTERNET capability gates the sync. VALIDATED is logged but not required.
            if (hasInternet) {
                triggerSyncIfOnline()
            }
        }

        // Only logs. A pass that is already running carries on, and any request that then throws
        // marks its item as failed, so the item is kept.
        override fun onLost(network: Network) {
            super.onLost(network)
            Logger.logDebug("Network connection lost.")
        }
    }

    init {
        // Hydrate persisted Logger preferences
        Logger.debugEnabled = preferences.getBoolean("isDebug", false)
    }

    fun start() {
        try {
            // The queue is parsed here only to log its size. If the stored string is not valid
            // JSON, the constructor throws before registration, and the catch below logs it with
            // no callback registered.
            val queueStr = preferences.getString("offline_calls_queue", "[]") ?: "[]"
            val queue = JSONArray(queueStr)
            Logger.logDebug("OfflineSyncManager initialized. Current offline queue size: ${queue.length()}")

            // Register network callback to listen for appearance of connectivity
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // The callback runs on a system thread. triggerSyncIfOnline moves the work to a new
            // thread, so no blocking HTTP call runs there.
            connectivityManager.registerNetworkCallback(request, networkCallback)

            // Attempt an immediate sync check
            triggerSyncIfOnline()
        } catch (e: Exception) {
            Logger.logError("Failed to register network callback: ${e.message}")
        }
    }

    fun stop() {
        try {
            // Exceptions are swallowed, such as the one thrown when unregistering a callback that
            // was never registered. This lets stop be called whether or not start succeeded.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Ignore unregistration errors
        }
    }

    /**
     * If the device is online now, no network constraint is set, so the worker can run at once. If
     * it is offline, CONNECTED makes the worker wait for a connection.
     */
    fun scheduleBackgroundSync() {
        try {
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

            val constraintsBuilder = Constraints.Builder()

            // Without internet right now, wait for a connection before running
            if (!hasInternet) {
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED)
            }

            val constraints = constraintsBuilder.build()

            // The request runs expedited and falls back to normal work when the expedited quota is
            // used up. Retries back off exponentially from 10 seconds, for example 10, 20, then 40
            // seconds.
            val workRequest = OneTimeWorkRequest.Builder(ConvozenSyncWorker::class.java)
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()

            // With a unique name and REPLACE, each call cancels any pending job of that name and
            // enqueues a fresh one, so many queued calls still leave one job.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "ConvozenBackgroundSync",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )

            Logger.logDebug("WorkManager: Enqueued background sync work successfully.")
        } catch (e: Throwable) {
            Logger.logError("WorkManager: Failed to schedule background sync: ${e.message}")
        }
    }

    /**
     * The keys that syncItem later reads from the map are callId, wavPath, uploadApi, uploadToken,
     * disposeApi, disposeToken, disposePayload, webhookApi, webhookToken and webhookPayload.
     */
    fun queueOfflineCall(data: Map<String, Any?>) {
        try {
            synchronized(OfflineSyncManager) {
                val queueStr = preferences.getString("offline_calls_queue", "[]") ?: "[]"
                val queue = JSONArray(queueStr)
                val jsonObj = JSONObject(data)
                // This overwrites any retryCount the caller supplied. processOfflineQueue adds one
                // to it after each failed attempt.
                jsonObj.put("retryCount", 0)
                queue.put(jsonObj)
                // commit writes synchronously, so the record is stored before the worker or the
                // sync thread reads the queue.
                preferences.edit().putString("offline_calls_queue", queue.toString()).commit()
                Logger.logDebug("Call queued for offline sync. Queue size: ${queue.length()}")
            }
            scheduleBackgroundSync()
            triggerSyncIfOnline()
        } catch (e: Exception) {
            Logger.logError("Failed to queue offline data: ${e.message}")
        }
    }

    /**
     * The lock covers only the flag check and the thread start. All network I/O happens on the new
     * thread.
     */
    @Synchronized
    fun triggerSyncIfOnline() {
        if (syncInProgress) return
        // With no active network nothing is attempted. A later callback event or the WorkManager
        // job starts the next pass.
        val activeNetwork = connectivityManager.activeNetwork ?: return
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
            thread {
                processOfflineQueue()
            }
        }
    }

    /**
     * Runs blocking on the calling thread. The early returns inside the try still go through
     * finally, so syncInProgress is always cleared.
     */
    fun processOfflineQueue() {
        synchronized(OfflineSyncManager) {
            if (syncInProgress) return
            syncInProgress = true
        }
        var queuedMeanwhile = false

        try {
            val activeNetwork = connectivityManager.activeNetwork ?: return
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return
            }

            val queueStr = preferences.getString("offline_calls_queue", "[]") ?: "[]"
            // This matches the exact text that an empty JSONArray writes at the end of a pass, so
            // an emptied queue stops here without being parsed.
            if (queueStr == "[]") return

            Logger.logDebug("Starting offline sync process...")
            val queue = JSONArray(queueStr)
            val remaining = JSONArray()

            // Items are tried in order, and one failure does not stop the loop. For example, if
            // the second of three items fails, remaining holds only that item, with its retryCount
            // raised from 0 to 1.
            for (i in 0 until queue.length()) {
                val item = queue.getJSONObject(i)
                val retries = item.optInt("retryCount", 0)

                val success = syncItem(item)
                if (!success) {
                    // Keep failed items in the queue for the next attempt
                    item.put("retryCount", retries + 1)
                    remaining.put(item)
                }
            }

            synchronized(OfflineSyncManager) {
                // queueOfflineCall appends, so records queued while this pass ran follow the ones
                // it read; they stay.
                val stored = JSONArray(preferences.getString("offline_calls_queue", "[]") ?: "[]")
                for (i in queue.length() until stored.length()) remaining.put(stored.getJSONObject(i))
                queuedMeanwhile = stored.length() > queue.length()
                preferences.edit().putString("offline_calls_queue", remaining.toString()).commit()
            }
            Logger.logDebug("Offline sync complete. Remaining items: ${remaining.length()}")

        } catch (e: Exception) {
            Logger.logError("Error during offline sync: ${e.message}")
        } finally {
            synchronized(OfflineSyncManager) {
                syncInProgress = false
            }
        }
        // Their own triggers found this pass running, so a new pass delivers them.
        if (queuedMeanwhile) triggerSyncIfOnline()
    }

    /**
     * Returns true to drop the item from the queue and false to keep it. The steps run in order:
     * upload, dispose, webhook. Only a failed upload, a failed dispose or an exception returns
     * false.
     */
    fun syncItem(item: JSONObject): Boolean {
        return try {
            val id = item.optString("callId")
            val wavPath = item.optString("wavPath")

            // Each endpoint and token falls back to the queued value on its own. For example, if
            // the config has an empty recordingDisposeApi but a set callDisposeApi, the upload
            // uses the item's uploadApi and the dispose uses the config's URL.
            val config = ConvozenVoiceSDK.StateAccessor.getLatestConfig()
                ?: ConvozenVoiceSDK.StateAccessor.getActiveInstance()?.getConfig()

            // Log retrieval source to logcat
            val source = when {
                ConvozenVoiceSDK.StateAccessor.getLatestConfig() != null -> "latestConfig"
                ConvozenVoiceSDK.StateAccessor.getActiveInstance() != null -> "activeInstance"
                else -> "none (falling back to queued values)"
            }
            Logger.logDebug("Sync: Retrieving activeConfig. Source: $source")
            if (config != null) {
                Logger.logDebug("Sync: Active Config - uploadApi: ${config.recordingDisposeApi}, disposeApi: ${config.callDisposeApi}")
            }

            // Prefer the active config's values, falling back to the queued item's value for each empty field
            val targetUploadApi = if (config != null && config.recordingDisposeApi.isNotEmpty()) config.recordingDisposeApi else item.optString("uploadApi")
            val targetUploadToken = if (config != null && config.recordingDisposeToken.isNotEmpty()) config.recordingDisposeToken else item.optString("uploadToken")

            val targetDisposeApi = if (config != null && config.callDisposeApi.isNotEmpty()) config.callDisposeApi else item.optString("disposeApi")
            val targetDisposeToken = if (config != null && config.callDisposeToken.isNotEmpty()) config.callDisposeToken else item.optString("disposeToken")
            // Payloads always come from the queued item, never from the config.
            val targetDisposePayload: JSONObject = item.optJSONObject("disposePayload") ?: JSONObject()

            val targetWebhookApi = if (config != null && config.disposeWebhookApi.isNotEmpty()) config.disposeWebhookApi else item.optString("webhookApi")
            val targetWebhookToken = if (config != null && config.disposeWebhookToken.isNotEmpty()) config.disposeWebhookToken else item.optString("webhookToken")
            val targetWebhookPayload: JSONObject = item.optJSONObject("webhookPayload") ?: JSONObject()

            // 1. Validate integrity: If all target APIs are empty, this is a broken item
            if (targetUploadApi.isEmpty() && targetDisposeApi.isEmpty() && targetWebhookApi.isEmpty()) {
                Logger.logError("Sync: Skipping broken item $id (all APIs are empty).")
                // Returning true removes the item instead of retrying it on every pass.
                return true // Purge broken entry from queue
            }

            val file = File(wavPath)

            // 2. Upload
            if (targetUploadApi.isEmpty()) {
                Logger.logWarning("Sync: uploadApi is empty for $id. Skipping recording upload.")
            } else if (!file.exists()) {
                Logger.logError("Sync: Wav file not found for $id, skipping upload but doing dispose")
            } else {
                val uploadRequest = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("callId", id)
                    .addFormDataPart(
                        "file",
                        "recording.wav",
                        file.asRequestBody("audio/wav".toMediaType())
                    )
                    .build()

                val request = Request.Builder()
                    .url(targetUploadApi)
                    .addHeader("Authorization", targetUploadToken)
                    .post(uploadRequest)
                    .build()

                Logger.logDebug("Sync: Upload Request URL: $targetUploadApi")
                Logger.logDebug("Sync: Upload Authorization: [redacted]")

                // execute blocks until the response arrives, which is why passes run off the
                // caller's thread.
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                Logger.logDebug("Sync: Upload Status: $response")
                if (response.isSuccessful) {
                    // If the body is not a JSON object, this throws, and the outer catch turns
                    // that into false, so the item is kept.
                    val resJson = JSONObject(responseBody)
                    val url = resJson.optString("recording_url", "")
                    // optJSONObject returns the nested object itself, so this put also changes the
                    // queued item. If a later step fails and the item is kept, the stored record
                    // carries recording_url into the next pass. If the response has no
                    // recording_url, an empty string is stored.
                    targetDisposePayload.put("recording_url", url)

                    // 3. Delete file
                    try {
                        if (file.exists()) {
                            file.delete()
                        }
                    } catch (e: Exception) {
                        Logger.logError("Sync: Failed to delete wav file: ${e.message}")
                    }
                } else {
                    Logger.logError("Sync: Upload failed with status $response")
                    // A failed upload returns before dispose, so dispose never runs without the
                    // upload result when an upload was attempted.
                    return false
                }
            }

            // 4. Dispose
            if (targetDisposeApi.isNotEmpty()) {
                Logger.logDebug("Sync: Dispose Request URL: $targetDisposeApi")
                Logger.logDebug("Sync: Dispose Authorization: [redacted]")
                Logger.logDebug("Sync: Dispose Payload: $targetDisposePayload")

                val disposeRequest = Request.Builder()
                    .url(targetDisposeApi)
                    .addHeader("Authorization", targetDisposeToken)
                    .addHeader("Content-Type", "application/json")
                    .post(targetDisposePayload.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                val disposeResponse = httpClient.newCall(disposeRequest).execute()
                val disposeBody = disposeResponse.body?.string() ?: ""
                Logger.logDebug("Sync: Dispose Status: ${disposeResponse.code}")
                Logger.logDebug("Sync: Dispose Success: $disposeBody")
                // A failed dispose keeps the item, and the webhook is not sent for this pass.
                if (!disposeResponse.isSuccessful) {
                    Logger.logError("Sync: Dispose failed with status ${disposeResponse.code}")
                    return false
                }
            }

            // 5. Webhook (Custom)
            if (targetWebhookApi.isNotEmpty()) {
                Logger.logDebug("Sync: Custom Webhook Request URL: $targetWebhookApi")
                Logger.logDebug("Sync: Webhook Authorization: [redacted]")
                Logger.logDebug("Sync: Webhook Payload: $targetWebhookPayload")

                val webhookRequest = Request.Builder()
                    .url(targetWebhookApi)
                    .addHeader("Authorization", targetWebhookToken)
                    .addHeader("Content-Type", "application/json")
                    .post(targetWebhookPayload.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                val webhookResponse = httpClient.newCall(webhookRequest).execute()
                val webhookBody = webhookResponse.body?.string() ?: ""
                Logger.logDebug("Sync: Webhook Status: ${webhookResponse.code}")
                Logger.logDebug("Sync: Webhook Success: $webhookBody")
                // A failed webhook does not fail the sync
            }

            Logger.logDebug("Sync: Successfully synced offline call $id")
            true
        } catch (e: Exception) {
            // Any exception makes this return false, which keeps the item. Examples are an
            // IOException from execute or an invalid URL rejected by Request.Builder.url.
            Logger.logError("Sync Error: ${e.message}")
            false
        }
    }
}

/*
 * A WorkManager job that drains the offline call queue through OfflineSyncManager. Any exception
 * makes WorkManager reschedule it for a retry. getForegroundInfo supplies the notification shown
 * if the job runs in the foreground.
 */
package com.selrezo.convozen_voicesdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.audio.Logger

class ConvozenSyncWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * Runs on WorkManager's background thread. Only Exception is caught, so an Error still fails
     * the work instead of asking for a retry.
     */
    override fun doWork(): Result {
        Logger.logDebug("WorkManager: Triggered background sync worker.")
        return try {
            OfflineSyncManager(applicationContext).processOfflineQueue()
            Result.success()
        } catch (e: Exception) {
            Logger.logError("WorkManager: Error inside background sync worker: ${e.message}")
            Result.retry()
        }
    }

    override fun getForegroundInfo(): ForegroundInfo {
        val channelId = "convozen_sync_channel"
        val notificationId = 1002

        // Notification channels exist only from API 26. Creating one again with the same id
        // changes nothing, so doing it on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Convozen Sync Service",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Uploading offline call recordings"
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Syncing call data")
            .setContentText("Uploading pending recordings...")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // The fixed id 1002 means repeated runs reuse a single notification instead of stacking
        // new ones.
        return ForegroundInfo(notificationId, notification)
    }
}

/*
 * Runs as a foreground service so a microphone call can continue while the app is in the
 * background. It shows an ongoing, low-priority notification. onCreate registers the notification
 * channel, and onStartCommand builds the notification and promotes the service to the foreground.
 * When the task is swiped away, the service tells the active SDK instance, if there is one, and
 * then stops itself.
 */
package com.selrezo.convozen_voicesdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.audio.Logger

class ConvozenCallService : Service() {
    /**
     * The same id is used to register the channel in onCreate and to post the notification in
     * onStartCommand, so the two must stay equal.
     */
    private val channelId = "convozen_call_channel"
    private val notificationId = 41991

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26. On older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Active Voice Call",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Informs you when an active voice call is in progress in the background."
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Active Voice AI Call")
            .setContentText("A voice session is active in the background.")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()

        // The overload that takes a foreground service type, used here to declare microphone use,
        // exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(notificationId, notification)
        }

        // Do not recreate the service after the process is killed
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Logger.logError("ConvozenCallService: App has been swiped away/cleared from recents.")
        
        // This is null when no call is active; in that case the service just stops.
        val sdkInstance = ConvozenVoiceSDK.getActiveInstance()
        if (sdkInstance != null) {
            // The catch makes sure stopSelf still runs even if cleanup throws.
            try {
                sdkInstance.handleAppSwipedAway()
            } catch (e: Exception) {
                Logger.logError("ConvozenCallService: Error during handleAppSwipedAway: ${e.message}")
            }
        }

        // Stop the service itself.
        stopSelf()
    }
}

/*
 * A foreground service that holds the app in the foreground, with a microphone service type from
 * Android Q on. It is driven only through start() and stop() in its companion. Each start()
 * delivers a new onStartCommand. That call recreates the notification channel and posts the
 * notification under the same id, so a later start() only replaces the text with the new channel
 * name. stop() ends the service, and onDestroy() takes the notification away.
 */
package com.lansazo.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.lansazo.app.R

/**
 * Keeps the app in the foreground while the user is in a room, with an ongoing notification that
 * names the channel.
 */
class CallService : Service() {

    /**
     * Start-only: binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not duplicate it, so this can safely run
        // on every start.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.channel_service_title), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.channel_service_title))
            .setContentText(intent?.getStringExtra(EXTRA_NAME).orEmpty())
            .setSmallIcon(R.drawable.ic_mic)
            .setOngoing(true)
            .build()
        // The three-argument startForeground with a service type exists only from Q. Older
        // versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Once the system kills the service, it is not restarted. Only a new start() brings it
        // back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Takes the ongoing notification down with the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "talkies_call"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_NAME = "channel_name"

        /**
         * startForegroundService requires the service to call startForeground soon after starting,
         * and onStartCommand does that on every start.
         */
        fun start(context: Context, channelName: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CallService::class.java).putExtra(EXTRA_NAME, channelName),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}

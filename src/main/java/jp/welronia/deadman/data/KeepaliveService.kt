/*
 * Runs a repeating coroutine inside a foreground service. start() sends an intent carrying the
 * interval, and onStartCommand promotes the service with a notification, cancels any earlier loop
 * and launches the new one. Every loop lives in one IO scope that only onDestroy cancels, and
 * stop() leads to onDestroy.
 */
package jp.welronia.deadman.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that checks in for the user: it posts keepalive once at start and then every
 * interval, under a persistent notification. A new start replaces the running loop, so a start
 * with another interval restarts it.
 */
class KeepaliveService : Service() {
    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope, so a later start can
     * still launch a loop. IO suits the blocking network call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The current loop is kept so the next onStartCommand can cancel it before launching its
     * replacement. Without that, two loops would post side by side.
     */
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or an intent without the extra both give 60
        // minutes.
        val minutes = intent?.getLongExtra(EXTRA_INTERVAL_MINUTES, 60L) ?: 60L
        // startForegroundService requires this call soon after start, so it comes before any
        // coroutine work. With an interval of 15 the text reads "Checking in every 15 minutes".
        startForeground(NOTIFICATION_ID, buildNotification(minutes))
        val app = application as DeadmanApp
        loop?.cancel()
        loop = scope.launch {
            while (true) {
                try {
                    // Signed out: nothing to send, but the loop keeps its interval.
                    app.preferencesManager.getBearerToken()?.let { DeadmanApi.service.keepalive(it) }
                } catch (e: Exception) {
                    Log.w(TAG, "keepalive failed: ${e.message}")
                }
                // Minutes become milliseconds, so 60 gives 3,600,000 ms. The wait follows each
                // attempt, so the first keepalive goes out at once, and cancelling the job ends
                // the loop at this delay.
                delay(minutes * 60_000L)
            }
        }
        // The system recreates a killed service and calls onStartCommand again, possibly with a
        // null intent, which the default above covers.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the loop, so no keepalive follows the service's end.
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(minutes: Long): Notification {
        // Creating the channel again with the same id on every start does not add a second
        // channel.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Keepalive", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Dead man's switch active")
            .setContentText("Checking in every $minutes minutes")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "KeepaliveService"
        private const val CHANNEL_ID = "keepalive"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_INTERVAL_MINUTES = "interval_minutes"

        /** Starts the service, or restarts its loop with the given interval. */
        fun start(context: Context, minutes: Long) {
            val intent = Intent(context, KeepaliveService::class.java)
                .putExtra(EXTRA_INTERVAL_MINUTES, minutes)
            // The service is then bound to call startForeground promptly, which onStartCommand
            // does first.
            context.startForegroundService(intent)
        }

        /**
         * Stopping the service runs onDestroy, which cancels the loop.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, KeepaliveService::class.java))
        }
    }
}

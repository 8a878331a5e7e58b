/*
 * An empty receiver whose only effect is being delivered the broadcast, so onReceive ignores both
 * its context and its intent.
 */
package jp.welronia.deadman.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Registered for BOOT_COMPLETED only so that the system starts the process after a reboot:
 * DeadmanApp.onCreate then starts KeepaliveService for a signed-in user. Nothing is left to do here.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}

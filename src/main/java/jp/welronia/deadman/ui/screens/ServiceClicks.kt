/*
 * Provides click handlers for the keepalive service and the text of its button, all working on the
 * serviceRunning and interval state that the settings screen holds. Each handler writes the stored
 * setting first, then starts or stops KeepaliveService, and only then flips serviceRunning, so the
 * label follows what was asked.
 */
package jp.welronia.deadman.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.data.KeepaliveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the keepalive service, or restarts it with the interval now shown, and stores it as
 * enabled so the next app start keeps it.
 */
internal class RestartServiceClick(
    private val scope: CoroutineScope,
    private val app: DeadmanApp,
    private val context: Context,
    private val keepaliveIntervalMinutes: MutableState<Int>,
    private val serviceRunning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // originalKeepaliveIntervalMinutes is not touched here, so an interval changed and
            // then applied this way still counts as unsaved on the settings screen.
            app.preferencesManager.setServiceEnabled(true, keepaliveIntervalMinutes.value)
            KeepaliveService.start(context, keepaliveIntervalMinutes.value.toLong())
            serviceRunning.value = true
        }
    }
}

/**
 * Stops the keepalive service and stores it as disabled, keeping the interval.
 */
internal class StopServiceClick(
    private val scope: CoroutineScope,
    private val app: DeadmanApp,
    private val context: Context,
    private val keepaliveIntervalMinutes: MutableState<Int>,
    private val serviceRunning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            app.preferencesManager.setServiceEnabled(false, keepaliveIntervalMinutes.value)
            KeepaliveService.stop(context)
            serviceRunning.value = false
        }
    }
}

/**
 * Reads serviceRunning, so the label recomposes when a click flips it.
 */
@Composable
internal fun RestartServiceLabel(serviceRunning: MutableState<Boolean>): String =
    if (serviceRunning.value) "Restart Service" else "Start Service"

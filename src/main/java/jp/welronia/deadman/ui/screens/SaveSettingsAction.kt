/*
 * Builds the click handler that saves the settings screen's durations. It returns a lambda that
 * launches the work in the screen's scope. The server update comes first. Only after it returns
 * are the local keepalive interval, the service restart and the original values touched, so a
 * failed request leaves every original as it was and the screen still counts the edits as unsaved.
 * settingsSaving spans the whole run, and settingsError holds the failure message.
 */
package jp.welronia.deadman.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.SettingsRequest
import jp.welronia.deadman.data.KeepaliveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves both durations on the server. A changed keepalive interval is stored locally and, while
 * the service runs, restarts it. On success the originals move to the saved values.
 */
internal fun saveSettingsAction(
    scope: CoroutineScope,
    app: DeadmanApp,
    context: Context,
    settingsSaving: MutableState<Boolean>,
    settingsError: MutableState<String?>,
    settingsSaved: MutableState<Boolean>,
    warningMinutes: MutableState<Int>,
    triggerMinutes: MutableState<Int>,
    originalWarningMinutes: MutableState<Int>,
    originalTriggerMinutes: MutableState<Int>,
    serviceRunning: MutableState<Boolean>,
    keepaliveIntervalMinutes: MutableState<Int>,
    originalKeepaliveIntervalMinutes: MutableState<Int>,
): () -> Unit = {
    scope.launch {
        settingsSaving.value = true
        settingsError.value = null
        try {
            val token = app.preferencesManager.getBearerToken()!!
            DeadmanApi.service.updateSettings(
                token,
                SettingsRequest(warningMinutes = warningMinutes.value, triggerMinutes = triggerMinutes.value)
            )
            // Only a changed interval is stored or restarts the service. For example, changing 60
            // to 30 while the service runs stores enabled with 30, restarts with 30L and moves the
            // original to 30, while an unchanged 60 skips all three steps.
            val interval = keepaliveIntervalMinutes.value
            if (interval != originalKeepaliveIntervalMinutes.value) {
                app.preferencesManager.setServiceEnabled(serviceRunning.value, interval)
                if (serviceRunning.value) KeepaliveService.start(context, interval.toLong())
                originalKeepaliveIntervalMinutes.value = interval
            }
            originalWarningMinutes.value = warningMinutes.value
            originalTriggerMinutes.value = triggerMinutes.value
            settingsSaved.value = true
        } catch (e: Exception) {
            settingsError.value = e.message
        } finally {
            settingsSaving.value = false
        }
    }
}

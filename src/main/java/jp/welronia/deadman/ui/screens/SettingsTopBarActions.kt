/*
 * Supplies the settings top bar actions: a single save button whose click handler comes from
 * saveSettingsAction. That handler gets every current and original setting value, plus the app,
 * context and coroutine scope. The button is enabled only when there are unsaved changes and no
 * save is running.
 */
package jp.welronia.deadman.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope

/**
 * hasUnsavedChanges is a plain Boolean captured when this lambda is built, unlike the MutableState
 * arguments read during composition. The lambda must be rebuilt for the enabled state to follow
 * it.
 */
internal fun settingsTopBarActions(
    hasUnsavedChanges: Boolean,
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
): @Composable RowScope.() -> Unit = {
    IconButton(
        onClick = saveSettingsAction(
            scope, app, context,
            settingsSaving, settingsError, settingsSaved,
            warningMinutes, triggerMinutes,
            originalWarningMinutes, originalTriggerMinutes,
            serviceRunning, keepaliveIntervalMinutes, originalKeepaliveIntervalMinutes,
        ),
        enabled = !settingsSaving.value && hasUnsavedChanges
    ) {
        // The spinner replaces the icon inside the same button. The button is disabled during a
        // save, so repeat taps are blocked.
        if (settingsSaving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Save,
                contentDescription = "Save"
            )
        }
    }
}

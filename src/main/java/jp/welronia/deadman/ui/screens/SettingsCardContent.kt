/*
 * Builds the body of a settings card as a composable lambda over mutable state owned by the
 * caller. While loading it shows only a spinner. Otherwise two duration pickers edit the warning
 * and delivery delays, and delivery is kept strictly later than warning. Every edit clears the
 * saved flag, so the saved confirmation hides after any change. An error line, a reset button and
 * a summary all read the same state.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun settingsCardContent(
    settingsLoading: MutableState<Boolean>,
    warningMinutes: MutableState<Int>,
    settingsSaved: MutableState<Boolean>,
    triggerMinutes: MutableState<Int>,
    settingsError: MutableState<String?>,
    settingsSaving: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (settingsLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            DurationPicker(
                label = "Warning after (from last check-in):",
                totalMinutes = warningMinutes.value,
                onMinutesChanged = { newValue ->
                    warningMinutes.value = newValue
                    settingsSaved.value = false
                    if (triggerMinutes.value <= newValue) {
                        // Raising the warning to meet or pass delivery pushes delivery one hour
                        // past it; e.g. warning 120 with delivery 100 gives delivery 180.
                        triggerMinutes.value = newValue + 60
                    }
                }
            )

            Spacer(modifier = Modifier.height(16.dp))

            DurationPicker(
                label = "Deliver messages after (from last check-in):",
                totalMinutes = triggerMinutes.value,
                onMinutesChanged = { newValue ->
                    if (newValue > warningMinutes.value) {
                        // Values at or below the warning delay are ignored and the picker keeps
                        // showing the old delivery value; e.g. with warning 60, 60 is rejected and
                        // 61 accepted.
                        triggerMinutes.value = newValue
                        settingsSaved.value = false
                    }
                }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The error line shows only while settingsError is non-null, and nothing in this card
            // clears it.
            settingsError.value?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            if (settingsSaved.value) {
                Text(
                    text = "✓ Saved",
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Reset writes the default pair directly, bypassing the picker checks; the pair
            // already keeps delivery later than warning. The button is disabled while a save runs.
            OutlinedButton(
                onClick = {
                    warningMinutes.value = 10080  // 7 days
                    triggerMinutes.value = 20160   // 14 days
                    settingsSaved.value = false
                },
                enabled = !settingsSaving.value
            ) {
                Text("Reset to Defaults")
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The summary is rebuilt on each recomposition, so it also reflects edits that are not
            // saved yet.
            Text(
                text = "Both timers start from your last check-in. Warning at ${formatDuration(warningMinutes.value)}, delivery at ${formatDuration(triggerMinutes.value)}.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

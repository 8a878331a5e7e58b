/*
 * Renders the service section of the settings screen: a running or stopped status line, a
 * ping-interval picker, restart and stop buttons, and a battery-optimization notice. The
 * serviceRunning and keepaliveIntervalMinutes MutableState objects are shared with the caller and
 * with the click-handler objects built here. Reading their .value during composition makes the
 * column recompose whenever either state changes. The coroutine scope, app and context are not
 * used by the column itself; they are only passed on to the restart and stop handlers.
 */
package jp.welronia.deadman.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.TimeUnit
import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SettingsServiceColumn(
    serviceRunning: MutableState<Boolean>,
    keepaliveIntervalMinutes: MutableState<Int>,
    scope: CoroutineScope,
    app: DeadmanApp,
    context: Context
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = if (serviceRunning.value) "✓ Service Running" else "✗ Service Stopped",
            color = if (serviceRunning.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The picker shows the stored total in minutes and offers only minute and hour units.
        DurationPicker(
            label = "Ping interval:",
            totalMinutes = keepaliveIntervalMinutes.value,
            onMinutesChanged = remember { keepaliveIntervalChange(keepaliveIntervalMinutes) },
            availableUnits = listOf(TimeUnit.MINUTES, TimeUnit.HOURS)
        )

        Spacer(modifier = Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike the interval handler, both button handlers are built again on each
            // recomposition with the current arguments.
            Button(onClick = RestartServiceClick(scope, app, context, keepaliveIntervalMinutes, serviceRunning)) {
                // The label object is given the running state, so the button text can follow it.
                Text(RestartServiceLabel(serviceRunning))
            }
            // Stop is clickable only while serviceRunning.value is true.
            OutlinedButton(onClick = StopServiceClick(scope, app, context, keepaliveIntervalMinutes, serviceRunning), enabled = serviceRunning.value) {
                Text("Stop Service")
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Evaluated once when this column first enters the composition.
        var showBatteryPrompt by remember { mutableStateOf(!isIgnoringBatteryOptimizations(context)) }

        if (showBatteryPrompt) {
            Text(
                text = "⚠️ Battery optimization may kill the service",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The handler only receives the context, which it needs to open the system settings.
            OutlinedButton(onClick = BatteryOptimizationSettingsClick(context)) {
                Text("Disable Battery Restriction")
            }
        } else {
            Text(
                text = "✓ Battery optimization disabled",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Service shows persistent notification and survives reboots.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

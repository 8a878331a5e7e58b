/*
 * Shows the row content for the alive status, swapping between a small spinner tinted with
 * onPrimary while a ping is running and a greeting headline otherwise.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.StatusScreenAliveContent(isPinging: androidx.compose.runtime.MutableState<Boolean>) {
    // Reading the state's value during composition subscribes this content to it, so flipping
    // isPinging recomposes the row.
    if (isPinging.value) {
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = MaterialTheme.colorScheme.onPrimary)
    } else {
        Text("👋 I'm Alive!", style = MaterialTheme.typography.headlineSmall)
    }
}

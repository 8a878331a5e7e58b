/*
 * Shows the user's status and the check-in button. loadStatus is the one path that fills the
 * status state; it is called on first composition, after a check-in and after a trigger reset. It
 * launches into the screen's scope and returns at once, so callers cannot wait for it. The screen
 * reads status, isLoading, isPinging and error on each recomposition, so all the work happens by
 * writing those states.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.StatusResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the status into its state; errors show in error and loading ends either way.
 */
internal fun loadStatus(
    scope: CoroutineScope,
    app: DeadmanApp,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<StatusResponse?>
) {
    scope.launch {
        isLoading.value = true
        try {
            val token = app.preferencesManager.getBearerToken()!!
            // A failed call keeps the previous status, so the card stays up with older values
            // while the error shows above it.
            status.value = DeadmanApi.service.getStatus(token)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            isLoading.value = false
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusScreen(
    onNavigateToRecipients: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    // Only the application is taken from the context; nothing on this screen needs the Context
    // itself.
    val app = LocalContext.current.applicationContext as DeadmanApp
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds; the card is drawn only from a non-null value.
    val status = remember { mutableStateOf<StatusResponse?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val isPinging = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // loadStatus launches into scope rather than into the effect's coroutine, so leaving the
    // screen cancels the load together with that scope.
    LaunchedEffect(Unit) {
        loadStatus(scope, app, isLoading, error, status)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Status") },
                actions = {
                    IconButton(onClick = onNavigateToRecipients) {
                        Icon(Icons.Default.People, contentDescription = "Recipients")
                    }
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Copied to a local so Kotlin can smart-cast it, since MutableState.value is not
            // smart-castable; the null check and the card then use one snapshot.
            val s = status.value
            // With no status and loading over, only the error line remains, for example after a
            // failed first load.
            if (s == null) {
                if (isLoading.value) CircularProgressIndicator()
            } else {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // lastKeepalive, warningSentAt and triggeredAt are shown as they arrive
                        // from the server, unformatted; only the two durations go through
                        // formatDuration.
                        Text("Last check-in: ${s.lastKeepalive}")
                        Text("Minutes since last check-in: ${s.minutesSincePing}")
                        Text("Warning after: ${formatDuration(s.warningMinutes)}")
                        Text("Delivery after: ${formatDuration(s.triggerMinutes)}")
                        s.warningSentAt?.let { Text("⚠️ Warning sent: $it", color = MaterialTheme.colorScheme.error) }
                        s.triggeredAt?.let { Text("Messages delivered: $it", color = MaterialTheme.colorScheme.error) }
                        Text("Recipients: ${s.recipientCount}")
                        Text("Messages: ${s.messageCount}")
                    }
                }
            }

            // The click handler comes from StatusScreenPingAction, which is given the same states
            // that loadStatus writes.
            Button(
                onClick = StatusScreenPingAction(scope, app, isPinging, isLoading, error, status),
                modifier = Modifier.fillMaxWidth().height(80.dp)
            ) {
                StatusScreenAliveContent(isPinging)
            }

            // After a delivery the switch stays fired until the user resets it.
            if (s?.triggeredAt != null) {
                // A successful reset reloads the status, and once triggeredAt comes back null this
                // button disappears. A failure only sets error and leaves the status as it was.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            try {
                                DeadmanApi.service.resetTrigger(app.preferencesManager.getBearerToken()!!)
                                loadStatus(scope, app, isLoading, error, status)
                            } catch (e: Exception) {
                                error.value = e.message
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Reset Trigger")
                }
            }
        }
    }
}

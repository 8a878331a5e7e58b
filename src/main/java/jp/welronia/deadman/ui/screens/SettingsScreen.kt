/*
 * Composes the settings screen and owns all of its state. Every value lives in a remembered
 * MutableState created here and passed down to the save action, the service column, the drafts
 * switch and the password card and dialog, which all read and write the same objects. On first
 * composition the local settings are read, then the server's durations. Each editable value keeps
 * an original copy so the screen can compare the two on every recomposition. Saving and logging
 * out run in the screen's coroutine scope, and the password dialog is composed outside the
 * Scaffold whenever its flag is set.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.ChangePasswordRequest
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.data.KeepaliveService
import kotlinx.coroutines.launch

/**
 * Settings: the warning and delivery times (saved from the top bar), the keepalive service, local
 * drafts, the password and log out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit,
    onLoggedOut: () -> Unit
) {
    val context = LocalContext.current
    // The cast holds only when the application class is DeadmanApp; preferences are reached
    // through it everywhere below.
    val app = context.applicationContext as DeadmanApp
    val scope = rememberCoroutineScope()

    val settingsLoading = remember { mutableStateOf(true) }
    val settingsSaving = remember { mutableStateOf(false) }
    val settingsSaved = remember { mutableStateOf(false) }
    val settingsError = remember { mutableStateOf<String?>(null) }
    // These defaults hold until the server answers: 10080 minutes is seven days and 20160 is
    // fourteen. The originals start equal, so nothing counts as unsaved while loading.
    val warningMinutes = remember { mutableStateOf(10080) }
    val triggerMinutes = remember { mutableStateOf(20160) }
    val originalWarningMinutes = remember { mutableStateOf(10080) }
    val originalTriggerMinutes = remember { mutableStateOf(20160) }
    val serviceRunning = remember { mutableStateOf(false) }
    // The value 60 shows only until the stored ping interval is read, and storeDrafts starts on
    // until loadStoreDrafts sets it.
    val keepaliveIntervalMinutes = remember { mutableStateOf(60) }
    val originalKeepaliveIntervalMinutes = remember { mutableStateOf(60) }
    val storeDrafts = remember { mutableStateOf(true) }

    val showPasswordDialog = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val passwordSuccess = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. Local values are read before the network call,
    // so the service switch and interval are right even when the server fails. A failure leaves
    // the duration defaults in place with the message in settingsError, and settingsLoading ends
    // either way.
    LaunchedEffect(Unit) {
        serviceRunning.value = app.preferencesManager.isServiceEnabled()
        keepaliveIntervalMinutes.value = app.preferencesManager.getPingIntervalMinutes()
        // The original is copied after the read, so the first recomposition shows no unsaved
        // change.
        originalKeepaliveIntervalMinutes.value = keepaliveIntervalMinutes.value
        loadStoreDrafts(app, storeDrafts)
        try {
            val settings = DeadmanApi.service.getSettings(app.preferencesManager.getBearerToken()!!)
            warningMinutes.value = settings.warningMinutes
            triggerMinutes.value = settings.triggerMinutes
            originalWarningMinutes.value = settings.warningMinutes
            originalTriggerMinutes.value = settings.triggerMinutes
        } catch (e: Exception) {
            settingsError.value = e.message
        } finally {
            settingsLoading.value = false
        }
    }

    // Recomputed on every recomposition from the six states. For example, warning 10080 against
    // original 10080 with interval 30 against 60 still gives true. It goes to
    // settingsTopBarActions together with everything the save needs.
    val hasUnsavedChanges = warningMinutes.value != originalWarningMinutes.value ||
        triggerMinutes.value != originalTriggerMinutes.value ||
        keepaliveIntervalMinutes.value != originalKeepaliveIntervalMinutes.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = settingsTopBarActions(
                    hasUnsavedChanges, scope, app, context,
                    settingsSaving, settingsError, settingsSaved,
                    warningMinutes, triggerMinutes,
                    originalWarningMinutes, originalTriggerMinutes,
                    serviceRunning, keepaliveIntervalMinutes, originalKeepaliveIntervalMinutes,
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // settingsCardContent builds the card's content lambda from the loading, saved, saving
            // and error states and the two durations it edits.
            Card(
                modifier = Modifier.fillMaxWidth(),
                content = settingsCardContent(
                    settingsLoading, warningMinutes, settingsSaved, triggerMinutes, settingsError, settingsSaving
                )
            )
            Card(modifier = Modifier.fillMaxWidth()) {
                SettingsServiceColumn(serviceRunning, keepaliveIntervalMinutes, scope, app, context)
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Store drafts locally", modifier = Modifier.weight(1f))
                    Switch(checked = storeDrafts.value, onCheckedChange = StoreDraftsToggle(scope, storeDrafts, app))
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                // Remembered once for the card. The MutableState objects it holds are the same
                // ones the dialog below uses, so it sees their changes without being rebuilt.
                val passwordContent = remember {
                    PasswordSettingsContent(
                        showPasswordDialog, currentPassword, newPassword, confirmPassword, passwordError, passwordSuccess
                    )
                }
                // with makes passwordContent the receiver for its Content member.
                with(passwordContent) { Content() }
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        app.preferencesManager.clearAuth()
                        KeepaliveService.stop(context)
                        onLoggedOut()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Log Out")
            }
        }
    }

    // Composed after the Scaffold, so the dialog sits over the whole screen while
    // showPasswordDialog is true. Closing it only clears the flag, keeping the typed fields and
    // messages for the next opening.
    if (showPasswordDialog.value) {
        PasswordDialog(showPasswordDialog, currentPassword, newPassword, confirmPassword, passwordError, passwordSuccess, app)
    }
}

/**
 * Changes the password with the current one; new and confirm must match before anything is sent.
 */
@Composable
private fun PasswordDialog(
    showPasswordDialog: MutableState<Boolean>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    passwordError: MutableState<String?>,
    passwordSuccess: MutableState<Boolean>,
    app: DeadmanApp,
) {
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { showPasswordDialog.value = false },
        title = { Text("Change Password") },
        text = {
            Column {
                OutlinedTextField(
                    value = currentPassword.value,
                    onValueChange = SettingsScreenCurrentPasswordChange(currentPassword),
                    label = { Text("Current Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = SettingsScreenNewPasswordChange(newPassword),
                    label = { Text("New Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = confirmPassword.value,
                    onValueChange = SettingsScreenConfirmPasswordChange(confirmPassword),
                    label = { Text("Confirm Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                // The error and success lines show below the fields and can both be visible, since
                // neither one clears the other in this dialog.
                passwordError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (passwordSuccess.value) {
                    Text("✓ Password changed", color = MaterialTheme.colorScheme.primary)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (newPassword.value != confirmPassword.value) {
                    // The match check runs synchronously in the click, so a mismatch never reaches
                    // the server. Two empty fields count as a match and are sent.
                    passwordError.value = "Passwords do not match"
                } else {
                    scope.launch {
                        // passwordError is cleared inside the coroutine just before the request,
                        // so a mismatch message from an earlier click disappears only then.
                        passwordError.value = null
                        try {
                            DeadmanApi.service.changePassword(
                                app.preferencesManager.getBearerToken()!!,
                                ChangePasswordRequest(currentPassword.value, newPassword.value)
                            )
                            passwordSuccess.value = true
                        } catch (e: Exception) {
                            passwordError.value = e.message
                        }
                    }
                }
            }) { Text("Change") }
        },
        dismissButton = {
            TextButton(onClick = { showPasswordDialog.value = false }) { Text("Close") }
        }
    )
}

/*
 * Renders the message editor for one recipient. A LaunchedEffect loads the recipient from the
 * server's recipient list, the locally stored key and draft, and the server's message for that
 * recipient. It then sets the sync flag by comparing the draft's last synced ciphertext with the
 * server's. Edits live in Compose state, and comparing subject and body against
 * originalSubject/originalBody drives the title asterisk, the Save button, the status label and
 * the close/back handling. Save writes a plain draft row locally, while key fetching, key saving
 * and encrypt-and-sync go to helpers that receive the raw MutableState holders, so their writes
 * recompose this screen. Dialogs for pasting a key, previewing ciphertext, key-change warnings,
 * discarding edits and sync conflicts appear whenever their state flag is set or their nullable
 * text is non-null.
 */
package jp.welronia.deadman.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.data.GpgEncryption
import jp.welronia.deadman.data.MessageEntity
import java.util.UUID
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * TopAppBar belongs to Material3's experimental API, so the composable opts in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeScreen(
    recipientId: String,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // The application object must be a DeadmanApp to reach the preferences manager and database;
    // with any other application class this cast throws ClassCastException.
    val app = context.applicationContext as DeadmanApp
    // Coroutines launched from this scope are tied to the composition and are cancelled when the
    // screen leaves it, including a pending Save delay.
    val scope = rememberCoroutineScope()
    
    // Several values are kept both as a MutableState holder and as a delegated var. The var reads
    // and writes the state here, and the holder object is what gets passed to the helper
    // functions, so both refer to the same state.
    val recipientState = remember { mutableStateOf<Recipient?>(null) }
    var recipient by recipientState
    val localRecipientState = remember { mutableStateOf<jp.welronia.deadman.data.RecipientEntity?>(null) }
    var localRecipient by localRecipientState
    val gpgKeyState = remember { mutableStateOf("") }
    var gpgKey by gpgKeyState
    val keyFingerprintState = remember { mutableStateOf("") }
    var keyFingerprint by keyFingerprintState
    // Written only by the load effect; these two record whether the server holds a message for
    // this recipient and its ciphertext.
    var serverHasMessage by remember { mutableStateOf(false) }
    var serverEncryptedBody by remember { mutableStateOf<String?>(null) }
    
    // Message state
    val subjectState = remember { mutableStateOf("") }
    var subject by subjectState
    val bodyState = remember { mutableStateOf("") }
    var body by bodyState
    // Baselines of the last loaded or saved subject and body; unsaved-change detection compares
    // the live fields against these.
    val originalSubjectState = remember { mutableStateOf("") }
    var originalSubject by originalSubjectState
    val originalBodyState = remember { mutableStateOf("") }
    var originalBody by originalBodyState
    var localEncryptedBody by remember { mutableStateOf<String?>(null) }
    // Starts true, and the load effect lowers it only when a draft disagrees with the server or
    // was never synced.
    val isSyncedState = remember { mutableStateOf(true) }
    var isSynced by isSyncedState
    var showSyncConflictDialog by remember { mutableStateOf(false) }
    
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Stays true until the load effect's finally block runs, so the spinner covers the whole load
    // whether it succeeds or fails.
    var isLoading by remember { mutableStateOf(true) }
    val isFetchingKeyState = remember { mutableStateOf(false) }
    var isFetchingKey by isFetchingKeyState
    val keyChangeWarningState = remember { mutableStateOf<String?>(null) }
    var keyChangeWarning by keyChangeWarningState
    val successMessageState = remember { mutableStateOf<String?>(null) }
    var successMessage by successMessageState

    
    // Dialogs
    val showKeyDialogState = remember { mutableStateOf(false) }
    var showKeyDialog by showKeyDialogState
    var showEncryptedDialog by remember { mutableStateOf(false) }
    var encryptedPreview by remember { mutableStateOf("") }
    var isEncrypting by remember { mutableStateOf(false) }
    
    // Track if there are unsaved changes
    val hasUnsavedChanges = (subject != originalSubject || body != originalBody) &&
        (subject.isNotBlank() || body.isNotBlank())
    // Set only by the close button and the system back handler, and each does so only while
    // hasUnsavedChanges is true.
    var showDiscardDialog by remember { mutableStateOf(false) }
    val isSavingState = remember { mutableStateOf(false) }
    var isSaving by isSavingState
    
    // Load recipient, existing message, and sync status
    LaunchedEffect(recipientId) {
        // Keyed on recipientId, so a new id cancels the running load and starts another. Any
        // exception from the token, recipient list or local reads lands in the outer catch.
        try {
            // A missing token aborts the whole load, and "Not logged in" becomes the on-screen
            // error.
            val token = app.preferencesManager.getBearerToken() ?: throw IllegalStateException("Not logged in")
            val recipients = jp.welronia.deadman.api.DeadmanApi.service.getRecipients(token)
            // When the id is not in the server list, recipient stays null and the whole "To:"
            // header row is hidden.
            recipient = recipients.find { it.id == recipientId }
            
            // Check local database for recipient
            localRecipient = app.database.recipientDao().getById(recipientId)
            // A local key is applied only when gpgKey is non-null. A missing fingerprint becomes
            // an empty string, so the key row then shows just "...".
            localRecipient?.let {
                it.gpgKey?.let { key ->
                    gpgKey = key
                    keyFingerprint = it.keyFingerprint ?: ""
                }
            }
            
            // Load local draft
            val localDraft = app.database.messageDao().getByRecipientId(recipientId)
            
            // Check server state; a failure here leaves the server state unknown
            try {
                // Only the first server message whose recipientId matches is used. If none
                // matches, serverHasMessage stays false and serverEncryptedBody stays null.
                val messages = jp.welronia.deadman.api.DeadmanApi.service.getMessages(token)
                val serverMessage = messages.find { it.recipientId == recipientId }
                if (serverMessage != null) {
                    serverHasMessage = true
                    serverEncryptedBody = serverMessage.encryptedBody
                }
            } catch (e: Exception) { }
            
            // A draft fills both the editable fields and the baselines with the same text, so
            // hasUnsavedChanges starts false.
            if (localDraft != null) {
                subject = localDraft.subject
                body = localDraft.body
                originalSubject = localDraft.subject
                originalBody = localDraft.body
                localEncryptedBody = localDraft.syncedEncryptedBody
                
                // Check Sync
                if (serverHasMessage && serverEncryptedBody != null) {
                    // Example: the draft's syncedEncryptedBody is "X" and the server's body is
                    // "Y". The draft is marked unsynced, and the conflict dialog opens only if the
                    // draft body has text. Equal values count as synced.
                    if (localDraft.syncedEncryptedBody != serverEncryptedBody) {
                        isSynced = false
                        if (localDraft.body.isNotBlank()) {
                            showSyncConflictDialog = true
                        }
                    } else {
                        isSynced = true
                    }
                } else if (localDraft.syncedEncryptedBody == null && localDraft.body.isNotBlank()) {
                    // Reached when the server has no message or no ciphertext. A draft with text
                    // that was never synced is marked unsynced. A draft that was synced before
                    // keeps the initial true.
                    isSynced = false
                }
            } else {
                // Without a draft the editor stays empty, so the status label is hidden whatever
                // isSynced holds.
                if (serverHasMessage) isSynced = true
            }
        } catch (e: Exception) {
            // An exception with a null message leaves error null, so nothing is shown.
            error = e.message
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner always clears once
            // the effect ends.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (hasUnsavedChanges) "Compose *" else "Compose") },
                navigationIcon = {
                    TextButton(
                        onClick = {
                            if (hasUnsavedChanges) showDiscardDialog = true else onNavigateBack()
                        }
                    ) {
                        // The close icon opens the discard dialog instead of leaving whenever
                        // hasUnsavedChanges is true.
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Back",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                actions = {
                    // Save button to store changes locally
                    if ((subject != originalSubject || body != originalBody) && (subject.isNotBlank() || body.isNotBlank())) {
                        // Repeats the hasUnsavedChanges test inline. Example: a loaded draft with
                        // subject "A" and body "B" edited to body "BC" shows Save. Clearing both
                        // fields to blank hides it, even though they differ from the baseline.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Disables the Save button so a second tap cannot start
                                    // another upsert while this one runs.
                                    isSaving = true
                                    error = null
                                    
                                    // Save locally (no server sync yet)
                                    val existing = app.database.messageDao().getByRecipientId(recipientId)
                                    // syncedEncryptedBody is carried over from the existing row so
                                    // the next load still compares against the last synced
                                    // ciphertext. encryptedBody is cleared until the next sync.
                                    app.database.messageDao().upsert(
                                        MessageEntity(
                                            id = existing?.id ?: UUID.randomUUID().toString(),
                                            recipientId = recipientId,
                                            subject = subject,
                                            body = body,
                                            encryptedBody = null,
                                            updatedAt = System.currentTimeMillis(),
                                            syncedAt = existing?.syncedAt,
                                            syncedEncryptedBody = existing?.syncedEncryptedBody
                                        )
                                    )
                                    
                                    // Update UI state
                                    originalSubject = subject
                                    // Moving the baselines to the saved text clears
                                    // hasUnsavedChanges, which hides Save and drops the asterisk.
                                    originalBody = body
                                    // A local save always counts as unsynced, even when the text
                                    // matches what was last uploaded, so the label shows Draft
                                    // until a sync.
                                    isSynced = false
                                    
                                    // The message clears after 1500 ms, and the clear removes
                                    // whatever successMessage holds at that moment.
                                    successMessage = "Saved!"
                                    isSaving = false
                                    kotlinx.coroutines.delay(1500)
                                    successMessage = null
                                }
                            },
                            enabled = !isSaving
                        ) {
                            Text(
                                if (isSaving) "Saving..." else "Save",
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    // Encrypt with the recipient's key, store locally and upload
                    IconButton(
                        onClick = EncryptAndSyncClick(
                            scope, app, recipientId, gpgKeyState, errorState, subjectState,
                            bodyState, isSavingState, successMessageState, originalSubjectState,
                            originalBodyState, isSyncedState
                        )
                    ) {
                        // EncryptAndSyncClick is called during composition, and its return value
                        // becomes the click handler. It and the icon receive the same isSaving
                        // holder that the Save button uses.
                        EncryptAndSyncIcon(isSavingState)
                    }
                }
            )
        }
    ) { padding ->
        if (isLoading) {
            // Only the spinner is shown while loading, so the editor cannot be edited before the
            // draft arrives.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            // Recipient info with sync status
            recipient?.let { r ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight gives the name column the remaining width, which keeps the status
                    // label at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        // Falls back to the email when there is no name. The email is repeated on
                        // a second line only when a name is shown.
                        Text(
                            text = "To: ${r.name ?: r.email}",
                            style = MaterialTheme.typography.titleMedium
                        )
                        if (r.name != null) {
                            Text(
                                text = r.email,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    
                    // Sync status indicator
                    if (subject.isNotBlank() || body.isNotBlank()) {
                        // Example: isSynced is true after load, and the user types one character.
                        // hasUnsavedChanges becomes true, so the label switches to "● Draft". The
                        // label appears only while subject or body has text.
                        val (statusText, statusColor) = when {
                            isSynced && !hasUnsavedChanges -> "✓ Synced" to MaterialTheme.colorScheme.primary
                            else -> "● Draft" to MaterialTheme.colorScheme.error
                        }
                        Text(
                            text = statusText,
                            color = statusColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Key options
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Disabled while a fetch is in progress. fetchKeyFromServer gets the holders for
                // recipient, key, fingerprint, warning and messages, and writes its results
                // through them.
                OutlinedButton(
                    onClick = {
                        fetchKeyFromServer(
                            scope, recipientState, app, recipientId, isFetchingKeyState, errorState,
                            localRecipientState, keyChangeWarningState, gpgKeyState, keyFingerprintState,
                            successMessageState
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isFetchingKey
                ) {
                    Text(if (isFetchingKey) "Fetching..." else "Fetch Key")
                }
                // Opens the paste dialog, which edits gpgKey in place.
                OutlinedButton(
                    onClick = { showKeyDialog = true },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Paste Key")
                }
            }
            
            // Current key and encrypted preview
            if (gpgKey.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows at most the first 16 characters of the fingerprint; a shorter or empty
                    // fingerprint is shown as is, followed by "...".
                    Text(
                        text = "🔐 Key: ${keyFingerprint.take(16)}...",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Encrypts only the body with the current gpgKey, because the subject is sent
                    // unencrypted. The button is disabled while encrypting or when the body is
                    // blank.
                    TextButton(
                        onClick = {
                            scope.launch {
                                isEncrypting = true
                                error = null
                                try {
                                    // On failure the exception message becomes the error, and the
                                    // preview dialog stays closed because the next line is
                                    // skipped.
                                    encryptedPreview = GpgEncryption.encrypt(body, gpgKey)
                                    showEncryptedDialog = true
                                } catch (e: Exception) {
                                    error = e.message
                                } finally {
                                    isEncrypting = false
                                }
                            }
                        },
                        enabled = !isEncrypting && body.isNotBlank()
                    ) {
                        Text(if (isEncrypting) "Encrypting..." else "Preview")
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Subject field
            OutlinedTextField(
                value = subject,
                onValueChange = { subject = it },
                label = { Text("Subject") },
                modifier = Modifier.fillMaxWidth(),
                supportingText = { Text("Subject is not encrypted") },
                singleLine = true
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Body field (expands to fill space)
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                label = { Text("Message") },
                placeholder = { Text("Write your message...") },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
            
            // Error/success
            error?.let {
                // Shows the latest failure from loading, preview or a helper that writes
                // errorState.
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }
            // Shows transient confirmations such as "Saved!", and any message a helper sets
            // through successMessageState.
            successMessage?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colorScheme.primary)
            }
        }
        }
    }
    
    // GPG Key Dialog
    if (showKeyDialog) {
        // The key as it stood when the dialog opened; Cancel puts it back.
        val keyBeforeEdit = remember { gpgKey }
        // The text field writes straight into gpgKey, so the key row and Preview use the typed
        // text while the dialog is open. Dismissing by tapping outside restores the saved copy,
        // just as Cancel does.
        AlertDialog(
            onDismissRequest = { gpgKey = keyBeforeEdit; showKeyDialog = false },
            title = { Text("GPG Public Key") },
            text = {
                Column {
                    Text(
                        text = "Paste the recipient's GPG public key (armored format):"
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Save Key stays disabled until the text contains the armored header.
                    OutlinedTextField(
                        value = gpgKey,
                        onValueChange = { gpgKey = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        placeholder = { Text("-----BEGIN PGP PUBLIC KEY BLOCK-----") }
                    )
                }
            },

            confirmButton = {
                TextButton(
                    // The Save Key button is enabled only when the pasted text contains the armored
                    // "BEGIN PGP PUBLIC KEY" header; SaveKeyAction stores the key's own fingerprint.
                    onClick = SaveKeyAction(
                        scope, gpgKeyState, keyFingerprintState, app, recipientId,
                        localRecipientState, errorState, showKeyDialogState
                    ),
                    enabled = gpgKey.contains("BEGIN PGP PUBLIC KEY")
                ) { Text("Save Key") }
            },
            dismissButton = {
                TextButton(onClick = { gpgKey = keyBeforeEdit; showKeyDialog = false }) { Text("Cancel") }
            }
        )
    }
    
    // Encrypted Message Preview Dialog
    if (showEncryptedDialog) {
        // Shows the ciphertext produced by Preview. The field is read-only with a no-op change
        // handler, so the text cannot be edited.
        AlertDialog(
            onDismissRequest = { showEncryptedDialog = false },
            title = { Text("Encrypted Message") },
            text = {
                Column {
                    Text(
                        text = "This is what will be sent:",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = encryptedPreview,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(300.dp),
                        readOnly = true,
                        textStyle = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showEncryptedDialog = false }) { Text("Close") }
            }
        )
    }
    
    // Key Change Warning Dialog
    keyChangeWarning?.let { warning ->
        AlertDialog(
            onDismissRequest = { keyChangeWarning = null },
            confirmButton = {
                TextButton(onClick = { keyChangeWarning = null }) {
                    // OK and dismiss both just clear keyChangeWarning, and nothing else on the
                    // screen is undone.
                    Text("OK, Continue")
                }
            },
            icon = {
                Icon(Icons.Default.Warning, contentDescription = null)
            },
            title = {
                Text(
                    text = "Security Warning",
                    color = androidx.compose.ui.graphics.Color(0xFFF57C00) // Orange
                )
            },
            text = {
                Text(text = warning)
            }
        )
    }
    
    // Discard changes dialog
    if (showDiscardDialog) {
        // Discard leaves without saving, and the local database keeps whatever was last saved
        // there.
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            title = { Text("Discard Changes?") },
            text = { Text("You have unsaved changes. Are you sure you want to leave?") },
            confirmButton = {
                TextButton(onClick = {
                    showDiscardDialog = false
                    onNavigateBack()
                }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog = false }) { Text("Cancel") }
            }
        )
    }
    
    // Handle back button
    BackHandler(enabled = hasUnsavedChanges) {
        // The handler is active only while hasUnsavedChanges is true. Otherwise system back falls
        // through to the default navigation.
        showDiscardDialog = true
    }
    // Sync Conflict Handling Dialog
    if (showSyncConflictDialog) {
        // OK or dismissing keeps the local draft, and isSynced stays false.
        AlertDialog(
            onDismissRequest = { showSyncConflictDialog = false },
            icon = {
                Icon(Icons.Default.Warning, contentDescription = null)
            },
            title = { Text("Sync Conflict Detected") },
            text = {
                Column {
                    Text("There is an update from another device (or server).")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Your local changes are preserved.")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("When you save or send, your version will create a new sync chain. Other devices will need to manually merge if they had unsaved changes.")
                }
            },
            confirmButton = {
                TextButton(onClick = { showSyncConflictDialog = false }) { Text("OK") }
            },
            dismissButton = {
                // Drop the local draft in favour of the server state
                TextButton(onClick = { 
                    scope.launch {
                        // Discard Local deletes the stored draft and empties the fields and
                        // baselines. It marks the screen synced, but the server's ciphertext is
                        // not loaded into the editor.
                        app.database.messageDao().deleteByRecipientId(recipientId)
                        subject = ""
                        body = ""
                        originalSubject = ""
                        originalBody = ""
                        isSynced = true
                        showSyncConflictDialog = false
                    }
                }) { 
                    Text("Discard Local")
                }
            }
        )
    }
}

/*
 * Draws the Compose screen's two top-bar buttons from shared state objects and builds fresh click
 * handlers on every recomposition. SaveDraftLauncher and EncryptAndSyncClick receive the same
 * subject, body, error, saving, success, original and synced states. Whichever save runs therefore
 * updates what both buttons read, and isSavingState disables both while it lasts. Only the
 * encrypted path is given the key.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope

// Top bar actions: save as plain text, and encrypt & save
internal class ComposeScreenTopBarActions(
    private val scope: CoroutineScope,
    private val app: DeadmanApp,
    private val recipientId: String,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val isSavingState: MutableState<Boolean>,
    private val successMessageState: MutableState<String?>,
    private val originalSubjectState: MutableState<String>,
    private val originalBodyState: MutableState<String>,
    private val isSyncedState: MutableState<Boolean>,
    private val gpgKeyState: MutableState<String>
) {
    /**
     * Both enabled conditions read state values, so they are re-evaluated whenever subject, body,
     * key or the saving flag changes.
     */
    @Composable
    fun Content(rowScope: RowScope) {
        // Plain save needs no key, so it never gets gpgKeyState. It is enabled only while no save
        // is running and both subject and body are non-blank.
        IconButton(onClick = SaveDraftLauncher(
                scope,
                app,
                recipientId,
                subjectState,
                bodyState,
                errorState,
                isSavingState,
                successMessageState,
                originalSubjectState,
                originalBodyState,
                isSyncedState
            ),
            enabled = !isSavingState.value && subjectState.value.isNotBlank() && bodyState.value.isNotBlank()
        ) {
            // A whitespace-only subject or body counts as blank, so "   " keeps this button
            // disabled.
            Icon(Icons.Default.Check, contentDescription = "Save")
        }
        // Encrypted save has the same conditions plus a non-blank gpgKeyState, so it stays
        // disabled until a key is present.
        IconButton(onClick = EncryptAndSyncClick(
                scope,
                app,
                recipientId,
                gpgKeyState,
                errorState,
                subjectState,
                bodyState,
                isSavingState,
                successMessageState,
                originalSubjectState,
                originalBodyState,
                isSyncedState
            ),
            enabled = !isSavingState.value && subjectState.value.isNotBlank() && bodyState.value.isNotBlank() && gpgKeyState.value.isNotBlank()
        ) {
            // Only this button swaps its icon for a spinner. The check icon stays visible during a
            // save, though both buttons are disabled then.
            if (isSavingState.value) {
                // The spinner shows whenever isSavingState is true, whichever of the two saves set
                // it.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Lock, contentDescription = "Encrypt & Save")
            }
        }
    }
}

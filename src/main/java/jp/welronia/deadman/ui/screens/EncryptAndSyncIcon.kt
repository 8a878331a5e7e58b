/*
 * Draws the encrypt-and-sync button content: a 24dp spinner while isSaving is true, otherwise a
 * cloud-upload icon. Because isSaving.value is read during composition, the content switches
 * whenever encryptAndSync toggles that state.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EncryptAndSyncIcon(isSaving: MutableState<Boolean>) {
    if (isSaving.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Default.CloudUpload, contentDescription = "Encrypt & Sync")
    }
}

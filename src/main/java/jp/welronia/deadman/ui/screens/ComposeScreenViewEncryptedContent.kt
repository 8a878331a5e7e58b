/*
 * Label for the View Encrypted button, swapped for a 16dp spinner while
 * ComposeScreenViewEncryptedTask holds isEncrypting true.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The flag is read during composition, so the button redraws each time the task flips it.
 */
internal class ComposeScreenViewEncryptedContent(
    private val isEncrypting: MutableState<Boolean>
) {
    @Composable
    fun Content(rowScope: RowScope) {
        // While encrypting, the spinner replaces the label entirely, so the button shows no text
        // until isEncrypting is false again.
        if (isEncrypting.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text("\ud83d\udc41\ufe0f View Encrypted")
        }
    }
}

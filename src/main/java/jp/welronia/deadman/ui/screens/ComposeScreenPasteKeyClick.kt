/*
 * Click handler for pasting a key, which opens the key dialog through the shared showKeyDialog
 * state.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class ComposeScreenPasteKeyClick(
    private val showKeyDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only opens the dialog; this handler never sets the flag back to false.
        showKeyDialog.value = true
    }
}

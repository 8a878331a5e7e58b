/*
 * Sets the shared key-dialog visibility flag to false each time it is invoked.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseKeyDialogAction(private val showKeyDialog: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showKeyDialog.value = false
    }
}

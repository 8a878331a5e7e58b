/*
 * Hides the encrypted dialog by setting its shared visibility flag to false when invoked.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseEncryptedDialogAction(private val showEncryptedDialog: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showEncryptedDialog.value = false
    }
}

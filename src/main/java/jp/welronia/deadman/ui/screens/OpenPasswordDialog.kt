/*
 * Opens the password-change dialog with a blank form each time it is invoked. Because it
 * implements () -> Unit, an instance can be passed directly wherever a click callback is expected.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenPasswordDialog(
    private val showPasswordDialog: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val passwordSuccess: MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        showPasswordDialog.value = true
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        // Clearing the error and success flags with the fields means no message from an earlier
        // attempt appears on reopen.
        passwordError.value = null
        passwordSuccess.value = false
    }
}

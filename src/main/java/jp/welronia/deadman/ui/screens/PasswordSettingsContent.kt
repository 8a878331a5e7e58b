/*
 * Draws a padded, full-width outlined button that opens the master-password dialog. The caller
 * passes in six shared MutableState holders for the form. A click runs a PasswordOpenAction that
 * clears the form and then raises the dialog flag.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A named function object, so one instance can be passed directly as the button's onClick.
 */
private class PasswordOpenAction(
    private val showPasswordDialog: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val passwordSuccess: MutableState<Boolean>,
) : () -> Unit {
    // Opens the password dialog with a cleared form.
    override fun invoke() {
        // Fields and the error or success flags are reset first, so values from an earlier opening
        // never reappear.
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        passwordError.value = null
        passwordSuccess.value = false
        // Set last, so the dialog only becomes visible once the form is cleared.
        showPasswordDialog.value = true
    }
}

internal class PasswordSettingsContent(
    private val showPasswordDialog: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val passwordSuccess: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            // remember with no keys builds one action on first composition and reuses it across
            // recompositions.
            val onPasswordOpenClick = remember {
                PasswordOpenAction(
                    showPasswordDialog,
                    currentPassword,
                    newPassword,
                    confirmPassword,
                    passwordError,
                    passwordSuccess,
                )
            }
            OutlinedButton(
                onClick = onPasswordOpenClick,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("マスターパスワード設定")
            }
        }
    }
}

/*
 * Acts as a String callback that writes each received value into the shared newPassword state.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenNewPasswordChange(
    private val newPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPassword.value = it
    }
}

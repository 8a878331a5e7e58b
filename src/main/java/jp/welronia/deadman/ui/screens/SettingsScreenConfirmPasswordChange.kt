/*
 * Acts as a String callback that overwrites the shared confirmPassword state with each value it
 * receives.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenConfirmPasswordChange(
    private val confirmPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirmPassword.value = it
    }
}

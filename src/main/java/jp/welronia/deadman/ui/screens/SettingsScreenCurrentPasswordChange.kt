/*
 * Acts as a String callback that replaces the shared currentPassword state with each value passed
 * in.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenCurrentPasswordChange(
    private val currentPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        currentPassword.value = it
    }
}

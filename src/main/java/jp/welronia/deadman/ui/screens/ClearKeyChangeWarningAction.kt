/*
 * Sets the shared key-change warning state to null each time it is invoked.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearKeyChangeWarningAction(private val keyChangeWarning: MutableState<String?>) : () -> Unit {

    override fun invoke() {
        keyChangeWarning.value = null
    }
}

/*
 * Replaces the shared gpgKey state with each text value it is called with.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class GpgKeyChangeHandler(private val gpgKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        gpgKey.value = value
    }
}

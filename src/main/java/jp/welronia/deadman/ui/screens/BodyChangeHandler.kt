/*
 * Replaces the shared body state with each text value it is called with.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class BodyChangeHandler(private val body: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        this.body.value = value
    }
}

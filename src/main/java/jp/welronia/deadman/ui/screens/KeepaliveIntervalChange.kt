/*
 * Returns a callback that stores each new keepalive interval into the shared state.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal fun keepaliveIntervalChange(
    keepaliveIntervalMinutes: MutableState<Int>,
): (Int) -> Unit = { newValue ->
    keepaliveIntervalMinutes.value = newValue
}

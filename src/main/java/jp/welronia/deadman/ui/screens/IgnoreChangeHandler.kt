/*
 * Singleton text callback that accepts any value and does nothing.
 */
package jp.welronia.deadman.ui.screens

internal object IgnoreChangeHandler : (String) -> Unit {
    override fun invoke(it: String) {}
}

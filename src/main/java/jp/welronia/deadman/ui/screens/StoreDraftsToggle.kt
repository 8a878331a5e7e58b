/*
 * Handles the store-drafts switch by updating the UI state at once, then saving in a coroutine on
 * the given scope; turning it off also deletes stored messages.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StoreDraftsToggle(
    private val scope: CoroutineScope,
    private val storeDrafts: MutableState<Boolean>,
    private val app: DeadmanApp,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        storeDrafts.value = enabled
        scope.launch {
            saveStoreDrafts(app, enabled)
        }
    }
}

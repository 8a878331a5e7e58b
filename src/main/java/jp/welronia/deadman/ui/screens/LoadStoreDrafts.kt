/*
 * Suspends while reading the store-drafts preference from the app's preferences manager, then
 * copies it into the given Compose state.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp

internal suspend fun loadStoreDrafts(
    app: DeadmanApp,
    storeDrafts: MutableState<Boolean>,
) {
    storeDrafts.value = app.preferencesManager.getStoreDrafts()
}

package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp

/**
 * Saves the setting before deleting, so "off" is kept even if deleteAll throws.
 */
internal suspend fun saveStoreDrafts(
    app: DeadmanApp,
    enabled: Boolean,
) {
    app.preferencesManager.setStoreDrafts(enabled)
    // Stored drafts are dropped once storing is turned off.
    if (!enabled) {
        app.database.messageDao().deleteAll()
    }
}

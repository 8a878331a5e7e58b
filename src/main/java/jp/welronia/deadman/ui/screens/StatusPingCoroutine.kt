/*
 * Runs one check-in as a suspend block that a launch can take directly. It marks isPinging, posts
 * the keepalive with the stored token, then asks loadStatus to refresh the status state that the
 * status screen shows.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.StatusResponse
import kotlinx.coroutines.CoroutineScope

/**
 * The check-in behind "I'm Alive!": posts keepalive, then reloads the status. isPinging is cleared
 * on success and failure alike.
 */
internal class StatusPingCoroutine(
    private val app: DeadmanApp,
    private val isPinging: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<StatusResponse?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        isPinging.value = true
        error.value = null
        try {
            val token = app.preferencesManager.getBearerToken()!!
            DeadmanApi.service.keepalive(token)
            // loadStatus only launches the reload in scope. As a result, isPinging is cleared
            // before the new status arrives, and a reload failure lands in error on its own.
            loadStatus(scope, app, isLoading, error, status)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            isPinging.value = false
        }
    }
}

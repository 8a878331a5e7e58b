/*
 * Wraps the status screen's mutable states into a click callback that starts a ping on the given
 * coroutine scope.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be passed wherever a click callback is expected.
 */
internal class StatusScreenPingAction(
    private val scope: CoroutineScope,
    private val app: DeadmanApp,
    private val isPinging: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val status: androidx.compose.runtime.MutableState<jp.welronia.deadman.api.StatusResponse?>
) : () -> Unit {
    override fun invoke() {
        // Each call launches one new coroutine and returns right away. StatusPingCoroutine gets
        // the scope and all four states. Cancelling scope also cancels the coroutine.
        scope.launch(block = StatusPingCoroutine(app, isPinging, scope, isLoading, error, status))
    }
}

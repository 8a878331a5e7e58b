/*
 * Packages the encryptAndSync call as a no-argument function object, so it can be handed over
 * wherever a () -> Unit click handler is expected. Each invocation launches a fresh coroutine in
 * the given scope, passing along the same state holders it was built with.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

import jp.welronia.deadman.DeadmanApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EncryptAndSyncClick(
    private val scope: CoroutineScope,
    private val app: DeadmanApp,
    private val recipientId: String,
    private val gpgKey: MutableState<String>,
    private val error: MutableState<String?>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val successMessage: MutableState<String?>,
    private val originalSubject: MutableState<String>,
    private val originalBody: MutableState<String>,
    private val isSynced: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The coroutine lives in the given scope, so cancelling that scope stops an unfinished
        // save at its next suspension point.
        scope.launch {
            encryptAndSync(
                app,
                recipientId,
                gpgKey,
                error,
                subject,
                body,
                isSaving,
                successMessage,
                originalSubject,
                originalBody,
                isSynced
            )
        }
    }
}

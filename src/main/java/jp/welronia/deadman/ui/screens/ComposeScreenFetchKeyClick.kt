/*
 * Click handler for the Fetch Key button. invoke forwards the screen's scope, app, recipient id
 * and every captured state to fetchKeyFromServer. That call launches the fetch and writes
 * progress, key, fingerprint, warning and messages back into these same objects.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.data.RecipientEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that passes every captured state to fetchKeyFromServer. It holds the state
 * objects, not their values, so the call sees whatever they contain at click time.
 */
internal class ComposeScreenFetchKeyClick(
    private val scope: CoroutineScope,
    private val recipient: MutableState<Recipient?>,
    private val app: DeadmanApp,
    private val recipientId: String,
    private val isFetchingKey: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val localRecipient: MutableState<RecipientEntity?>,
    private val keyChangeWarning: MutableState<String?>,
    private val gpgKey: MutableState<String>,
    private val keyFingerprint: MutableState<String>,
    private val successMessage: MutableState<String?>
) : () -> Unit {
    /**
     * The handler itself does not check isFetchingKey, so each invocation asks fetchKeyFromServer
     * to launch another fetch.
     */
    override fun invoke() {
        fetchKeyFromServer(
            scope,
            recipient,
            app,
            recipientId,
            isFetchingKey,
            error,
            localRecipient,
            keyChangeWarning,
            gpgKey,
            keyFingerprint,
            successMessage
        )
    }
}

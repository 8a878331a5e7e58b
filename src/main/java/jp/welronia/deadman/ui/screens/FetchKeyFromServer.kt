/*
 * Starts a coroutine that looks up a recipient's public key by email. It copies the key and
 * fingerprint into the screen's states, warns when the fingerprint changed, saves through
 * recipientDao.updateKey and reports success or the failure reason. The progress and error states
 * are set when it starts and the progress flag is cleared when it ends. Each outcome writes only
 * its own message state.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.data.ProtonmailKeyFetcher
import jp.welronia.deadman.data.RecipientEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches the recipient's public key from a key server and stores it locally. It takes the Compose
 * screen's state objects, so the screen and ComposeScreenFetchKeyClick share this one body.
 */
internal fun fetchKeyFromServer(
    scope: CoroutineScope,
    recipient: MutableState<Recipient?>,
    app: DeadmanApp,
    recipientId: String,
    isFetchingKeyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    localRecipient: MutableState<RecipientEntity?>,
    keyChangeWarningState: MutableState<String?>,
    gpgKeyState: MutableState<String>,
    keyFingerprintState: MutableState<String>,
    successMessageState: MutableState<String?>,
) {
    // These delegated locals read and write the passed state objects, so the assignments below
    // reach the screen.
    var isFetchingKey by isFetchingKeyState
    var error by errorState
    var keyChangeWarning by keyChangeWarningState
    var gpgKey by gpgKeyState
    var keyFingerprint by keyFingerprintState
    var successMessage by successMessageState
    // Without a resolved recipient email, no fetch is started.
    val email = recipient.value?.email ?: return
    // The email is taken before launching, so the coroutine uses the recipient known at the time
    // of the call.
    scope.launch {
        isFetchingKey = true
        // Only the error is cleared; an earlier keyChangeWarning or successMessage stays as it
        // was.
        error = null
        when (val result = ProtonmailKeyFetcher.fetchKeyFromAnyServer(email)) {
            is ProtonmailKeyFetcher.KeyResult.Success -> {
                // localRecipient is read once at load and never reassigned, so repeated
                // fetches compare against the fingerprint stored when the screen opened.
                val oldFingerprint = localRecipient.value?.keyFingerprint
                
                // Detect key change!
                if (oldFingerprint != null && oldFingerprint != result.fingerprint) {
                    // The warning appears only when a fingerprint was already stored and
                    // differs. A first fetch for this recipient warns nothing. Each
                    // fingerprint is shown by its first 16 characters.
                    keyChangeWarning = "⚠️ Key changed!\nOld: ${oldFingerprint.take(16)}...\nNew: ${result.fingerprint.take(16)}..."
                }
                // The key and fingerprint are set whether or not the warning fired, so a changed
                // key still replaces the old one on screen.
                gpgKey = result.publicKey
                keyFingerprint = result.fingerprint
                // The previous fingerprint is passed alongside the new key and fingerprint, so
                // the change can be recorded in the database.
                app.database.recipientDao().updateKey(
                    recipientId,
                    result.publicKey,
                    result.fingerprint,
                    oldFingerprint,
                    System.currentTimeMillis()
                )
                // The fingerprint is cut to 16 characters here as well, as in the warning.
                successMessage = "Key fetched: ${result.fingerprint.take(16)}..."
            }
            is ProtonmailKeyFetcher.KeyResult.NotFound -> error = "No key found: ${result.reason}"
            is ProtonmailKeyFetcher.KeyResult.Error -> error = "Fetch error: ${result.message}"
        }
        // Reached after every KeyResult branch, so the button re-enables on success, not-found
        // and error alike.
        isFetchingKey = false
    }
}

/*
 * The coroutine body launched by ComposeScreenViewEncryptedClick. It raises isEncrypting, encrypts
 * on a background dispatcher, and stores the ciphertext before opening the dialog. On failure it
 * records an error instead, and it lowers isEncrypting in both cases.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ComposeScreenViewEncryptedTask(
    private val isEncrypting: MutableState<Boolean>,
    private val body: MutableState<String>,
    private val gpgKey: MutableState<String>,
    private val encryptedPreview: MutableState<String>,
    private val showEncryptedDialog: MutableState<Boolean>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the dispatcher switch, so the spinner appears as soon as the coroutine
        // starts.
        isEncrypting.value = true
        try {
            // Encryption runs on Dispatchers.Default to keep it off the main thread. The dialog
            // opens only if encrypt returns without throwing.
            encryptedPreview.value = withContext(Dispatchers.Default,
                ComposeScreenEncryptBodyBlock(
                    body,
                    gpgKey
                ))
            showEncryptedDialog.value = true
        } catch (e: Exception) {
            // The exception's own message is appended; when it has none, the text ends in "null".
            error.value = "Encryption error: ${e.message}"
        }
        // Reached after success and after any caught Exception, so the spinner clears in both
        // cases.
        isEncrypting.value = false
    }
}

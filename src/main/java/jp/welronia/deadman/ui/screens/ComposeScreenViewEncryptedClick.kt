/*
 * Click handler for View Encrypted. It checks the body and, when there is text, launches
 * ComposeScreenViewEncryptedTask with the shared states, which fills the preview and opens the
 * dialog.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The task receives these same state objects, so its results land where the screen reads them.
 */
internal class ComposeScreenViewEncryptedClick(
    private val scope: CoroutineScope,
    private val body: MutableState<String>,
    private val error: MutableState<String?>,
    private val isEncrypting: MutableState<Boolean>,
    private val gpgKey: MutableState<String>,
    private val encryptedPreview: MutableState<String>,
    private val showEncryptedDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A blank body is rejected here with a message, so no coroutine is started and nothing
        // blank reaches the encryptor by this path.
        if (body.value.isBlank()) {
            // Whitespace-only text such as "   " also ends here, and the error stays until
            // something else overwrites it.
            error.value = "Write a message first"
        } else {
            // The work runs in the given scope and is cancelled along with it.
            scope.launch(block = ComposeScreenViewEncryptedTask(
                isEncrypting,
                body,
                gpgKey,
                encryptedPreview,
                showEncryptedDialog,
                error
            ))
        }
    }
}

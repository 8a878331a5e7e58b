/*
 * A suspending block that returns the current body encrypted with the current key.
 * ComposeScreenViewEncryptedTask passes it to withContext, so the encryption runs away from the
 * main thread.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.data.GpgEncryption
import kotlinx.coroutines.CoroutineScope

// Encrypts the message body with the recipient's key
internal class ComposeScreenEncryptBodyBlock(
    private val body: MutableState<String>,
    private val gpgKey: MutableState<String>
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // Body and key are read when this block runs on the background dispatcher, not when the
        // button was clicked.
        return GpgEncryption.encrypt(body.value, gpgKey.value)
    }
}

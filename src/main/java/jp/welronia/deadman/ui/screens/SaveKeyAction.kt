/*
 * Derives a fingerprint from the gpgKey text and, if that succeeds, launches a coroutine on scope
 * that saves the key, the fingerprint, the local recipient's fingerprint and the current time for
 * recipientId through the recipient DAO.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.data.GpgEncryption
import jp.welronia.deadman.data.RecipientEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveKeyAction(private val scope: CoroutineScope, private val gpgKey: MutableState<String>, private val keyFingerprint: MutableState<String>, private val app: DeadmanApp, private val recipientId: String, private val localRecipient: MutableState<RecipientEntity?>, private val error: MutableState<String?>, private val showKeyDialog: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        try {
            // A throw here skips the save and sets an error message instead.
            keyFingerprint.value = GpgEncryption.getFingerprint(gpgKey.value)
            scope.launch {
                val localFp = localRecipient.value?.keyFingerprint
                app.database.recipientDao().updateKey(
                    recipientId,
                    gpgKey.value,
                    keyFingerprint.value,
                    localFp,
                    System.currentTimeMillis()
                )
            }
        } catch (e: Exception) {
            error.value = "Invalid key: ${e.message}"
        }
        // Outside the try, so the key dialog closes on success and failure alike.
        showKeyDialog.value = false
    }
}

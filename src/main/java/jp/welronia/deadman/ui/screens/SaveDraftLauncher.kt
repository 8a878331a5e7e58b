/*
 * Saves the current subject and body as a draft for one recipient each time the launcher is
 * invoked, as a click handler would. It starts a coroutine on the given scope, checks that both
 * fields are filled in, then reads any stored message for the recipient and writes a new entity in
 * its place. The shared MutableState holders report back to the screen: isSaving brackets the
 * database work, error or successMessage gives the outcome, and the original and isSynced fields
 * are updated only after a successful write.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.data.MessageEntity
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 下書き保存クリック時のコルーチン処理。 */
internal class SaveDraftLauncher(
    private val scope: CoroutineScope,
    private val app: DeadmanApp,
    private val recipientId: String,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val error: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val successMessage: MutableState<String?>,
    private val originalSubject: MutableState<String>,
    private val originalBody: MutableState<String>,
    private val isSynced: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The check runs inside the coroutine before isSaving is set, so a blank field only
            // sets error and never touches the database.
            if (subject.value.isBlank() || body.value.isBlank()) {
                error.value = "Subject and body are required"
                return@launch
            }
            isSaving.value = true
            error.value = null
            try {
                // When a message already exists, its id is reused; a new random UUID is generated
                // only when none is found.
                val existing = app.database.messageDao().getByRecipientId(recipientId)
                // encryptedBody, syncedAt and syncedEncryptedBody are carried over from the
                // existing row, so saving a draft keeps earlier sync data.
                app.database.messageDao().insert(
                    MessageEntity(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        recipientId = recipientId,
                        subject = subject.value,
                        body = body.value,
                        encryptedBody = existing?.encryptedBody,
                        updatedAt = System.currentTimeMillis(),
                        syncedAt = existing?.syncedAt,
                        syncedEncryptedBody = existing?.syncedEncryptedBody
                    )
                )
                successMessage.value = "Draft saved"
                originalSubject.value = subject.value
                originalBody.value = body.value
                // isSynced is reset on every successful save, even when the text is unchanged.
                isSynced.value = false
            } catch (e: Exception) {
                // Any exception from the DAO calls is shown through its message, and
                // successMessage is left as it was.
                error.value = "Error: ${e.message}"
            } finally {
                // This runs after both success and failure, so isSaving ends false once the try
                // block has started.
                isSaving.value = false
            }
        }
    }
}

/*
 * Checks the draft held in Compose state, encrypts its body with the GPG key on a background
 * dispatcher, saves the message locally, uploads it, then marks the local row synced. All feedback
 * goes back through the passed MutableState holders, so the caller only launches this and observes
 * those states.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

import java.util.UUID

import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.MessageRequest
import jp.welronia.deadman.data.GpgEncryption
import jp.welronia.deadman.data.MessageEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encryptAndSync(
    app: DeadmanApp,
    recipientId: String,
    gpgKey: MutableState<String>,
    error: MutableState<String?>,
    subject: MutableState<String>,
    body: MutableState<String>,
    isSaving: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    originalSubject: MutableState<String>,
    originalBody: MutableState<String>,
    isSynced: MutableState<Boolean>
) {
    // The key check comes first, so with both key and text missing only the key error shows;
    // neither early return touches isSaving.
    if (gpgKey.value.isBlank()) {
        error.value = "Please set GPG key first"
        return
    }
    if (subject.value.isBlank() || body.value.isBlank()) {
        error.value = "Subject and body are required"
        return
    }
    // The finally block resets this on both success and failure, so the spinner stops either way.
    isSaving.value = true
    error.value = null
    try {
        // Encryption is CPU work, so it runs on Dispatchers.Default rather than the caller's
        // thread.
        val encrypted = withContext(Dispatchers.Default) {
            GpgEncryption.encrypt(body.value, gpgKey.value)
        }
        val storeDrafts = app.preferencesManager.getStoreDrafts()
        val dao = app.database.messageDao()
        val existing = dao.getByRecipientId(recipientId)
        // A stored message for this recipient keeps its id; otherwise a fresh random UUID is used.
        val msgId = existing?.id ?: UUID.randomUUID().toString()
        val entity = MessageEntity(
            id = msgId,
            recipientId = recipientId,
            subject = subject.value,
            // The plaintext body is kept locally only when drafts are enabled
            body = if (storeDrafts) body.value else "",
            encryptedBody = encrypted,
            syncedEncryptedBody = null,
            updatedAt = System.currentTimeMillis(),
            syncedAt = null
        )
        // The local row is written before upload, so a failed request leaves it stored with
        // syncedAt null.
        dao.insert(entity)
        // A missing token throws here and is reported by the catch block, after the local row was
        // already written.
        val token = app.preferencesManager.getBearerToken()!!
        DeadmanApi.service.saveMessage(
            token,
            MessageRequest(
                recipientId = recipientId,
                subject = subject.value,
                encryptedBody = encrypted
            )
        )
        // This runs only if saveMessage returned without throwing, and records the same ciphertext
        // that was uploaded.
        dao.markSynced(entity.id, System.currentTimeMillis(), encrypted)
        successMessage.value = "Encrypted & synced!"
        // The just-synced text becomes the saved baseline held in the original holders.
        originalSubject.value = subject.value
        originalBody.value = body.value
        isSynced.value = true
    } catch (e: Exception) {
        // Failures from encryption, the database, the token or the request all land here;
        // successMessage and isSynced stay unchanged.
        error.value = "Error: ${e.message}"
    } finally {
        isSaving.value = false
    }
}

/*
 * End-to-end tests of the compose screen. Each test signs in a new user and places recipients on
 * the server, and also in the local database when a key is given. It then drives the app from
 * Status to Compose and checks both what is shown and what ended up stored locally and on the
 * server. TestKey's decrypt turns previewed or uploaded ciphertext back into text for comparison
 * with what was typed.
 */
package jp.welronia.deadman

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.data.GpgEncryption
import jp.welronia.deadman.data.RecipientEntity
import jp.welronia.deadman.stubs.DeadmanServerStub
import jp.welronia.deadman.stubs.Standins
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ComposeTest : AppTest() {
    /**
     * These are getters, not stored values: freshState swaps app.database after this object is
     * built, so each access must reach the current database.
     */
    private val recipients get() = app.database.recipientDao()
    private val messages get() = app.database.messageDao()
    private val keyServer = Standins.keyServer

    /** A recipient on the stand-in; with a key, also stored locally with that key. */
    private fun recipient(user: DeadmanServerStub.User, name: String, key: TestKey? = null): Recipient {
        val r = Recipient("id-$name", "$name@example.com".lowercase(), name)
        user.recipients[r.id] = r
        if (key != null) runBlocking {
            recipients.insert(RecipientEntity(r.id, r.id, r.email, name, key.armoredPublicKey, key.fingerprint, 0L))
        }
        return r
    }

    /** From Status (or, back from Compose, from Recipients) to the Compose screen of [name]. */
    private fun openCompose(name: String, fromStatus: Boolean = true) {
        if (fromStatus) clickIcon("Recipients")
        waitForText(name)
        clickText(name)
        // Waiting for the To line means the compose screen has loaded that recipient before the
        // test types.
        waitForText("To: $name")
    }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /**
     * fetchSemanticsNode needs exactly one match; the field's editable text is returned rather
     * than its label.
     */
    private fun fieldText(text: String) = compose.onNode(hasText(text, substring = true))
        .fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    @Test
    fun fetchKeyFromEitherServerAndWarnOnChange() {
        val user = signIn()
        val r = recipient(user, "Kim")
        val first = TestKey(r.email)
        val second = TestKey(r.email)
        launch().use {
            openCompose("Kim")
            // Neither key server holds a key yet, so the first fetch must report none.
            clickText("Fetch Key")
            waitForText("No key found: Not found on keys.openpgp.org")

            // Only the second server holds the first key.
            keyServer.byEmailKeys[r.email] = first.armoredPublicKey
            clickText("Fetch Key")
            waitForText("Key fetched: ${first.fingerprint.take(16)}...")
            runBlocking {
                val stored = recipients.getById(r.id)!!
                // The armored text is compared after trimming, so leading or trailing whitespace
                // does not matter.
                assertEquals(first.armoredPublicKey.trim(), stored.gpgKey?.trim())
                assertEquals(first.fingerprint, stored.keyFingerprint)
            }

            clickIcon("Back")
            openCompose(fromStatus = false, name = "Kim")
            // A different key for the same address now sits on the other server. Fetching again
            // must warn and keep the first fingerprint as the previous one.
            keyServer.hkpKeys[r.email] = second.armoredPublicKey
            clickText("Fetch Key")
            waitForText("Security Warning")
            runBlocking {
                val stored = recipients.getById(r.id)!!
                assertEquals(second.fingerprint, stored.keyFingerprint)
                assertEquals(first.fingerprint, stored.previousFingerprint)
            }
        }
    }

    @Test
    fun pastedKeyIsStoredWithItsOwnFingerprint() {
        val user = signIn()
        val r = recipient(user, "Pat")
        val key = TestKey(r.email)
        launch().use {
            openCompose("Pat")
            clickText("Paste Key")
            compose.onNodeWithText("-----BEGIN PGP PUBLIC KEY BLOCK-----").performTextInput(key.armoredPublicKey)
            clickText("Save Key")
            waitForText("🔐 Key: ${key.fingerprint.take(16)}...")
            runBlocking { assertEquals(key.fingerprint, recipients.getById(r.id)?.keyFingerprint) }

            clickText("Paste Key")
            // The field still holds the saved key, so it is found by that text and replaced with
            // something that is not a key.
            compose.onNodeWithText(key.armoredPublicKey).performTextReplacement("-----BEGIN PGP PUBLIC KEY BLOCK-----\nnot a key")
            clickText("Save Key")
            waitForText("Invalid key:", substring = true)
            // A rejected paste leaves the stored fingerprint as it was.
            runBlocking { assertEquals(key.fingerprint, recipients.getById(r.id)?.keyFingerprint) }
        }
    }

    @Test
    fun previewShowsTheBodyEncryptedToTheKey() {
        val user = signIn()
        val key = TestKey("val@example.com")
        recipient(user, "Val", key)
        launch().use {
            openCompose("Val")
            type("Message", "meet me at noon")
            clickText("Preview")
            waitForText("Encrypted Message")
            // The preview is decrypted with the test key, so this checks that the body was
            // encrypted to the recipient's key, not just that a PGP block appeared.
            assertEquals("meet me at noon", key.decrypt(fieldText("BEGIN PGP MESSAGE")))
        }
    }

    @Test
    fun savedDraftIsThereOnReopeningAndUnsavedTextAsksToDiscard() {
        val user = signIn()
        recipient(user, "Dan")
        launch().use {
            openCompose("Dan")
            type("Subject", "Plans")
            type("Message", "first draft")
            // The star in the title marks unsaved edits; waiting for it shows the typing was
            // registered before Save.
            waitForText("Compose *")
            clickText("Save")
            waitForText("Saved!")
            clickIcon("Back")
            openCompose(fromStatus = false, name = "Dan")
            waitForText("first draft")
            // The subject is read back as the field's value, not just found somewhere as text.
            assertEquals("Plans", fieldText("Plans"))

            type("Message", " and more")
            clickIcon("Back")
            waitForText("Discard Changes?")
        }
    }

    @Test
    fun encryptAndSyncUploadsCiphertextOfTheBody() {
        val user = signIn()
        val key = TestKey("sam@example.com")
        val r = recipient(user, "Sam", key)
        recipient(user, "Nokey")
        launch().use {
            openCompose("Sam")
            type("Subject", "For Sam")
            type("Message", "the secret")
            clickIcon("Encrypt & Sync")
            waitForText("✓ Synced")
            val uploaded = user.messages.getValue(r.id)
            assertEquals("For Sam", uploaded.subject)
            // The subject is uploaded as typed, while the body decrypts back to the message.
            assertEquals("the secret", key.decrypt(uploaded.encryptedBody))
            // The local message keeps the exact uploaded ciphertext as syncedEncryptedBody.
            runBlocking { assertEquals(uploaded.encryptedBody, messages.getByRecipientId(r.id)?.syncedEncryptedBody) }

            clickIcon("Back")
            openCompose(fromStatus = false, name = "Nokey")
            type("Subject", "s")
            type("Message", "b")
            clickIcon("Encrypt & Sync")
            // A recipient without a local key cannot be synced, and the app reports it instead.
            waitForText("Please set GPG key first")
        }
    }

    @Test
    fun changedServerCiphertextOpensConflictAndDiscardLocalDropsDraft() {
        val user = signIn()
        val key = TestKey("con@example.com")
        val r = recipient(user, "Con", key)
        launch().use {
            openCompose("Con")
            type("Subject", "Mine")
            type("Message", "local text")
            clickIcon("Encrypt & Sync")
            waitForText("✓ Synced")
            clickIcon("Back")
            // Another device uploads another text.
            val other = GpgEncryption.encrypt("their text", key.armoredPublicKey)
            user.messages[r.id] = user.messages.getValue(r.id).copy(encryptedBody = other)
            openCompose(fromStatus = false, name = "Con")
            waitForText("Sync Conflict Detected")
            clickText("Discard Local")
            // Polls until the local text is gone, since discarding runs in a coroutine.
            waitUntil { compose.onAllNodesWithText("local text").fetchSemanticsNodes().isEmpty() }
        }
        // Checked after the activity closes: the local message row must be removed, not just
        // emptied.
        runBlocking { assertNull(messages.getByRecipientId(r.id)) }
    }
}

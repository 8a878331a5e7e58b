/*
 * Checks the recipients screen against the server user's recipient map and the local database.
 * Listing copies server rows into the local table, adding goes through the server's address check,
 * and deleting removes a recipient in both places along with its local message.
 */
package jp.welronia.deadman

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.data.MessageEntity
import jp.welronia.deadman.data.RecipientEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class RecipientsTest : AppTest() {
    /**
     * A getter, so it reads the DAO of whatever app the fixture holds at each use.
     */
    private val dao get() = app.database.recipientDao()

    private fun openRecipients() {
        clickIcon("Recipients")
        waitForText("Recipients")
    }

    @Test
    fun listMirrorsServerRecipientsLocally() {
        val user = signIn()
        user.recipients["id-a"] = Recipient("id-a", "alice@example.com", "Alice")
        // A null name is allowed; the wait below then looks for the email instead.
        user.recipients["id-b"] = Recipient("id-b", "bob@example.com", null)
        // A row already here keeps its key: it is not replaced.
        runBlocking { dao.insert(RecipientEntity("id-a", "id-a", "alice@example.com", "Alice", "KEY", "FP", 1L)) }
        launch().use {
            openRecipients()
            waitForText("Alice")
            waitForText("bob@example.com")
            runBlocking {
                assertEquals("KEY", dao.getById("id-a")?.gpgKey)
                assertEquals("bob@example.com", dao.getById("id-b")?.email)
            }
            // Reload picks up what the server gained since.
            user.recipients["id-c"] = Recipient("id-c", "carol@example.com", "Carol")
            clickIcon("Reload")
            waitForText("Carol")
        }
    }

    @Test
    fun addRecipientAndShowRefusal() {
        val user = signIn()
        launch().use {
            openRecipients()
            clickIcon("Add Recipient")
            compose.onNodeWithText("Email").performTextInput("dave@example.com")
            compose.onNodeWithText("Name (optional)").performTextInput("Dave")
            clickText("Add")
            waitForText("Dave")
            // single() also fails if the add left more than one server recipient.
            assertEquals("Dave", user.recipients.values.single().name)

            clickIcon("Add Recipient")
            compose.onNodeWithText("Email").performTextInput("not-an-address")
            clickText("Add")
            // An address without '@' is refused with 400, and the count staying at 1 shows that
            // nothing was stored.
            waitForText("HTTP 400", substring = true)
            assertEquals(1, user.recipients.size)
        }
    }

    @Test
    fun deleteRecipientHereAndOnServer() {
        val user = signIn()
        user.recipients["id-e"] = Recipient("id-e", "erin@example.com", "Erin")
        launch().use {
            openRecipients()
            waitForText("Erin")
            runBlocking {
                // A local message for Erin, so the test can show that deleting the recipient drops
                // it too.
                app.database.messageDao().insert(MessageEntity("m1", "id-e", "s", "b", null, 0L, null))
            }
            clickIcon("Delete erin@example.com")
            // Polls until no node shows the name, since the row leaves the list only after the
            // delete completes.
            waitUntil { compose.onAllNodesWithText("Erin").fetchSemanticsNodes().isEmpty() }
        }
        assertFalse("id-e" in user.recipients)
        runBlocking {
            assertNull(dao.getById("id-e"))
            assertNull(app.database.messageDao().getByRecipientId("id-e"))
        }
    }
}

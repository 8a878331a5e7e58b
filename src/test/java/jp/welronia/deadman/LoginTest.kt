/*
 * Runs the login and registration screens end to end, checking both the screen text and what the
 * server's user map and the app's stored preferences hold afterwards. Each test sets the signed-in
 * state with signOut or signIn before launch, since that decides the first screen.
 */
package jp.welronia.deadman

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    /**
     * Finds the field by its visible label and appends text, so a field that is already filled
     * needs performTextReplacement, as the retry below does.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun startShowsLoginWhenSignedOutAndStatusWhenSignedIn() {
        signOut()
        launch().use {
            waitForText("Log In")
            it.onActivity { activity -> assertTrue(activity.application is DeadmanApp) }
        }
        signIn()
        launch().use { waitForText("I'm Alive!", substring = true) }
    }

    @Test
    fun registerStoresTokenAndOpensStatus() {
        signOut()
        val email = newEmail()
        launch().use {
            waitForText("Register")
            type("Email", email)
            clickText("Register")
            // A blank password calls nothing.
            waitForText("Email and password are required")
            // The server's users are keyed by email, so this absence shows that no register
            // request got through.
            assertTrue(email !in server.users)

            type("Password", "pw1")
            clickText("Register")
            waitForText("I'm Alive!", substring = true)
        }
        assertEquals("pw1", server.users.getValue(email).password)
        runBlocking { assertEquals(email, app.preferencesManager.userEmailFlow.first()) }
    }

    @Test
    fun loginRefusesWrongPasswordThenSignsIn() {
        val user = signIn("right")
        signOut()
        launch().use {
            waitForText("Log In")
            type("Email", user.email)
            type("Password", "wrong")
            clickText("Log In")
            // A wrong password comes back as 401, shown with its HTTP code, and no token is
            // stored.
            waitForText("HTTP 401", substring = true)
            runBlocking { assertNull(app.preferencesManager.getToken()) }

            compose.onNodeWithText("Password").performTextReplacement("right")
            clickText("Log In")
            waitForText("I'm Alive!", substring = true)
        }
    }
}

/*
 * Shared base for Robolectric UI tests of the whole app. freshState gives each test an empty
 * in-memory database before anything else runs. A test then signs in through the real API client
 * against the shared server, launches MainActivity and drives it through the helpers, which poll
 * the compose tree for up to ten seconds rather than sleeping.
 */
package jp.welronia.deadman

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.RegisterRequest
import jp.welronia.deadman.data.AppDatabase
import jp.welronia.deadman.stubs.DeadmanServerStub
import jp.welronia.deadman.stubs.Standins
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the tests: the stand-ins run on loopback, and each test starts MainActivity itself after
 * setting up the stored sign-in, as a user's device would hold it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Screen coroutines resume on the main thread, as on a device; the test default resumes them
    // on whichever thread finished a call.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * Taken from Standins for each test instance; signIn reads registered users back from its
     * users map.
     */
    val server: DeadmanServerStub = Standins.server
    /**
     * A getter rather than a stored value, so each use reaches the application whose database
     * freshState swaps.
     */
    val app: DeadmanApp get() = ApplicationProvider.getApplicationContext()

    /**
     * compose-ui-test 1.7 keeps screen coroutines on the main thread even through withContext, so
     * Room's suspend calls would run there and be refused. The tests give the app the same
     * database in memory, with main-thread queries allowed; each test starts with it empty. The
     * DataStore outlives a test in this process, so the drafts setting goes back to its default.
     */
    @Before
    fun freshState() {
        app.database = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        runBlocking { app.preferencesManager.setStoreDrafts(true) }
    }

    /**
     * A random UUID makes every address new, so each signIn registers a user that no earlier test
     * has used.
     */
    fun newEmail() = "user-${UUID.randomUUID()}@example.com"

    /** Registers a fresh user on the stand-in and stores its token, as the Login screen does. */
    fun signIn(password: String = "secret"): DeadmanServerStub.User = runBlocking {
        val email = newEmail()
        val auth = DeadmanApi.service.register(RegisterRequest(email, password))
        app.preferencesManager.saveAuth(auth.token, email)
        // getValue throws when the email is missing from server.users, so a registration that did
        // not reach this server fails here.
        server.users.getValue(email)
    }

    fun signOut() = runBlocking { app.preferencesManager.clearAuth() }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls the merged tree. On timeout it prints the unmerged semantics tree before rethrowing,
     * so the failure log shows what was on screen.
     */
    fun waitForText(text: String, substring: Boolean = false) = try { compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(compose.onRoot(useUnmergedTree = true).printToString()); throw e }

    /** Waits for a condition off the screen, letting the main thread run in between. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Idling first lets pending main-thread work, such as a click's coroutine, finish before
        // each check.
        compose.waitForIdle()
        condition()
    }

    /** Clicks the node with this text, scrolled into view first where it sits in a scrolling list. */
    fun clickText(text: String) {
        val node = compose.onNodeWithText(text)
        // performScrollTo fails for a node with no scrollable ancestor, so it is used only when
        // one exists. The click then needs exactly one node with this text.
        if (compose.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            node.performScrollTo()
        }
        node.performClick()
    }

    fun clickIcon(description: String) {
        // Icons can appear only after a screen change, so this waits for the description before
        // clicking.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(description).performClick()
    }
}

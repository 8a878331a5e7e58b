/*
 * Exercises the settings screen: the duration fields and save, starting and stopping the keepalive
 * service, the drafts switch, password change and log out. Results are read from the seeded server
 * user, the app's preferences and Robolectric's shadow application, whose queues record started
 * and stopped services and activities and are cleared or drained in order.
 */
package jp.welronia.deadman

import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.LoginRequest
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.data.KeepaliveService
import jp.welronia.deadman.data.MessageEntity
import jp.welronia.deadman.data.RecipientEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * These labels also serve as the test tags of the duration fields.
     */
    private val warning = "Warning after (from last check-in):"
    private val delivery = "Deliver messages after (from last check-in):"
    private val prefs get() = app.preferencesManager

    private fun openSettings() {
        clickIcon("Settings")
        waitForText("Both timers start from your last check-in.", substring = true)
    }

    /**
     * Replaces the whole content; typing would append to a field that is already filled.
     */
    private fun replace(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    @Test
    fun changedDurationIsSavedAndDeliveryStaysAfterWarning() {
        val user = signIn()
        launch().use {
            openSettings()
            // The field holds days: 21 saves as 21 × 1440 = 30240 minutes, as asserted below.
            compose.onNodeWithTag(delivery).performTextReplacement("21")
            waitForText("delivery at 21 days", substring = true)
            clickIcon("Save")
            waitForText("✓ Saved")
            assertEquals(21 * 1440, user.triggerMinutes)

            // A delivery not after the warning is not taken, so nothing is left to save.
            compose.onNodeWithTag(delivery).performTextReplacement("5")
            waitForText("Warning at 7 days, delivery at 21 days.", substring = true)
            compose.onNodeWithContentDescription("Save").assertIsNotEnabled()
            // A warning past the delivery moves the delivery after it.
            compose.onNodeWithTag(warning).performTextReplacement("30")
            // With the warning at 30 days, the delivery becomes the warning plus one hour.
            waitForText("Warning at 30 days, delivery at 30 days 1 hour.", substring = true)
            clickText("Reset to Defaults")
            // The defaults of 7 and 14 days are 10080 and 20160 minutes.
            waitForText("Warning at 7 days, delivery at 14 days.", substring = true)
        }
    }

    @Test
    fun serviceStartsRestartsWithNewIntervalAndStops() {
        signIn()
        // The next... calls remove the head of a shadow queue, while peek... leaves it in place.
        val application = shadowOf(app)
        launch().use {
            openSettings()
            // A start left by the process start of a signed-in user
            application.clearStartedServices()
            clickText("Start Service")
            waitForText("✓ Service Running")
            assertEquals(KeepaliveService::class.java.name, application.nextStartedService.component?.className)
            // Emptied so that the restart after saving is the only start queued next.
            application.clearStartedServices()
            runBlocking { assertTrue(prefs.isServiceEnabled()) }

            // The ping interval is entered in hours: 2 becomes 120 minutes, both in the restart
            // intent's interval_minutes extra and in preferences.
            compose.onNodeWithTag("Ping interval:").performTextReplacement("2")
            clickIcon("Save")
            // The restart may be queued after the click returns, so the test polls for it.
            waitUntil { application.peekNextStartedService() != null }
            assertEquals(120L, application.nextStartedService.getLongExtra("interval_minutes", 0))
            runBlocking { assertEquals(120, prefs.getPingIntervalMinutes()) }

            clickText("Stop Service")
            waitForText("✗ Service Stopped")
            assertEquals(KeepaliveService::class.java.name, application.nextStoppedService.component?.className)
            runBlocking { assertFalse(prefs.isServiceEnabled()) }

            clickText("Disable Battery Restriction")
            // The shadow records the system settings intent as a started activity without opening
            // anything.
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, application.nextStartedActivity.action)
        }
    }

    @Test
    fun draftsOffDeletesDraftsAndSyncKeepsNoPlaintext() {
        val user = signIn()
        // Its armored public key goes on the local recipient row, so the app encrypts to it and
        // the test can decrypt what the server receives.
        val key = TestKey("ann@example.com")
        user.recipients["id-ann"] = Recipient("id-ann", "ann@example.com", "Ann")
        val messages = app.database.messageDao()
        runBlocking {
            app.database.recipientDao().insert(
                RecipientEntity("id-ann", "id-ann", "ann@example.com", "Ann", key.armoredPublicKey, key.fingerprint, 0L)
            )
            messages.insert(MessageEntity("m-ann", "id-ann", "draft", "plain words", null, 0L, null))
        }
        launch().use {
            openSettings()
            // onNode fails unless exactly one node matches, so the drafts switch must be the only
            // toggleable node; it sits below the fold, hence the scroll.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            // Polls the table directly, since the deletion may finish after the click.
            waitUntil { runBlocking { messages.getByRecipientId("id-ann") == null } }
            runBlocking { assertFalse(prefs.getStoreDrafts()) }

            clickIcon("Back")
            clickIcon("Recipients")
            waitForText("Ann")
            clickText("Ann")
            waitForText("To: Ann")
            compose.onNodeWithText("Subject").performTextInput("s")
            compose.onNodeWithText("Message").performTextInput("plain words")
            clickIcon("Encrypt & Sync")
            waitForText("✓ Synced")
        }
        // With drafts off, the local row keeps an empty body, while the server copy decrypts back
        // to the typed text with the test key's private half.
        runBlocking { assertEquals("", messages.getByRecipientId("id-ann")?.body) }
        assertEquals("plain words", key.decrypt(user.messages.getValue("id-ann").encryptedBody))
    }

    @Test
    fun passwordChangeChecksConfirmationAndCurrentPassword() {
        val user = signIn("old-pw")
        launch().use {
            openSettings()
            clickText("マスターパスワード設定")
            waitForText("Change Password")
            compose.onNodeWithText("Current Password").performTextInput("old-pw")
            compose.onNodeWithText("New Password").performTextInput("new-pw")
            compose.onNodeWithText("Confirm Password").performTextInput("new-px")
            clickText("Change")
            waitForText("Passwords do not match")

            replace("Confirm Password", "new-pw")
            replace("Current Password", "wrong")
            clickText("Change")
            waitForText("HTTP 401", substring = true)
            // The refused change leaves the server password as it was.
            assertEquals("old-pw", user.password)

            replace("Current Password", "old-pw")
            clickText("Change")
            waitForText("✓ Password changed")
        }
        // A login with the new password is the last check that the server stored it.
        runBlocking { DeadmanApi.service.login(LoginRequest(user.email, "new-pw")) }
    }

    @Test
    fun logOutClearsTokenStopsServiceAndShowsLogin() {
        signIn()
        launch().use {
            openSettings()
            clickText("Log Out")
            waitForText("Log In")
        }
        runBlocking { assertNull(prefs.getToken()) }
        // Logging out also stops the keepalive service, which the shadow records.
        assertEquals(KeepaliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}

package jp.welronia.deadman

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import java.time.Instant
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.data.KeepaliveService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StatusTest : AppTest() {
    @Test
    fun statusShowsWhatTheServerHolds() {
        val user = signIn()
        // With a 60-minute warning and 90 minutes elapsed, the warning is marked on load, while
        // delivery at the default 14 days is not.
        user.warningMinutes = 60
        user.lastKeepalive = Instant.now().minus(Duration.ofMinutes(90))
        user.recipients["r1"] = Recipient("r1", "a@example.com", "A")
        launch().use {
            waitForText("Minutes since last check-in: 90")
            waitForText("Warning after: 1 hour")
            waitForText("Delivery after: 14 days")
            waitForText("⚠️ Warning sent:", substring = true)
            waitForText("Recipients: 1")
            waitForText("Messages: 0")
        }
    }

    @Test
    fun refusedTokenShowsTheError() {
        // A token the server never issued, so the first status call gets 401.
        runBlocking { app.preferencesManager.saveAuth("not-a-token", newEmail()) }
        launch().use { waitForText("HTTP 401", substring = true) }
    }

    @Test
    fun imAliveChecksInAndReloads() {
        val user = signIn()
        user.lastKeepalive = Instant.now().minus(Duration.ofMinutes(45))
        launch().use {
            waitForText("Minutes since last check-in: 45")
            clickText("👋 I'm Alive!")
            // The keepalive resets the server clock to now, so elapsed minutes read 0 after the
            // reload.
            waitForText("Minutes since last check-in: 0")
        }
        assertEquals(1, user.keepaliveCount)
    }

    @Test
    fun resetAfterDelivery() {
        val user = signIn()
        // 15 days passes the default 14-day delivery, so the messages show as delivered and Reset
        // Trigger appears.
        user.lastKeepalive = Instant.now().minus(Duration.ofDays(15))
        launch().use {
            waitForText("Messages delivered:", substring = true)
            clickText("Reset Trigger")
            waitForText("Minutes since last check-in: 0")
            waitUntil { compose.onAllNodesWithText("Reset Trigger").fetchSemanticsNodes().isEmpty() }
        }
        assertNull(user.triggeredAt)
    }

    @Test
    fun appStartStartsServiceThatChecksIn() {
        val user = signIn()
        // A process start for a signed-in user
        app.onCreate()
        val application = shadowOf(app)
        waitUntil { application.peekNextStartedService() != null }
        val intent: Intent = application.nextStartedService
        assertEquals(KeepaliveService::class.java.name, intent.component?.className)

        // Robolectric does not run a started service on its own, so the test builds one from the
        // recorded intent and calls onStartCommand.
        val service = Robolectric.buildService(KeepaliveService::class.java, intent).create().startCommand(0, 1)
        waitUntil { user.keepaliveCount == 1 }
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        service.destroy()
    }
}

/*
 * Each test seeds a signed-in server user, opens a screen from its toolbar icon and scrolls before
 * acting. A control pushed off screen or clipped by real text widths then fails the tap or the
 * check.
 */
package jp.welronia.deadman

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import jp.welronia.deadman.api.Recipient
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Controls that must stay reachable on the default screen (320 x 470 dp). Native graphics give
 * text its real width; under the default legacy graphics it has none, and nothing is squeezed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenFitTest : AppTest() {
    /** Taps the index-th chip of this unit; the pickers stand as warning, delivery, ping interval. */
    private fun tapUnit(unit: String, index: Int) =
        compose.onAllNodesWithText(unit)[index].performScrollTo().performClick()

    @Test
    fun everyUnitChipOfThePickersCanBeTapped() {
        val user = signIn()
        // 180 minutes is exactly 3 hours, so the warning picker starts on its hours chip.
        user.warningMinutes = 180
        launch().use {
            clickIcon("Settings")
            waitForText("Warning at 3 hours", substring = true)
            // Switching the unit keeps the number, so 3 hours becomes 3 days.
            tapUnit("days", 0)
            waitForText("Warning at 3 days", substring = true)

            // Index 2 is the ping interval picker, the last one on the screen.
            tapUnit("minutes", 2)
            compose.onAllNodesWithText("minutes")[2].assertIsSelected()
            tapUnit("hours", 2)
            compose.onAllNodesWithText("hours")[2].assertIsSelected()
        }
    }

    @Test
    fun lastRecipientOfALongListCanBeDeleted() {
        val user = signIn()
        for (i in 1..8) user.recipients["id-$i"] = Recipient("id-$i", "r$i@example.com", "R$i")
        launch().use {
            clickIcon("Recipients")
            waitForText("R1")
            // To the end of the list, as far as a user can scroll
            compose.onNode(hasScrollAction()).performScrollToIndex(7)
            clickIcon("Delete r8@example.com")
            // Waits on the server's map, so the delete request itself must have been sent.
            waitUntil { "id-8" !in user.recipients }
        }
    }
}

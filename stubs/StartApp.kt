// Stand-in for the device: starts the app's MainActivity under Robolectric (with the project's own
// manifest, so the Application is DeadmanApp), against the stand-ins on loopback, and prints the
// texts of the first screen. Run it as the README says (mvn test -Dtest=StartApp).
package jp.welronia.deadman.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import jp.welronia.deadman.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Naming Standins starts both loopback servers and sets the URL properties once per JVM,
     * before the rule launches MainActivity.
     */
    init {
        Standins
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("Application: ${compose.activity.application.javaClass.name}")
        println("First screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }
}

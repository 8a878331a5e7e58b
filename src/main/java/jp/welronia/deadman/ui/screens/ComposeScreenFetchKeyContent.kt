/*
 * Draws the Fetch Key button's label inside the caller's row and puts a small spinner ahead of it
 * while isFetchingKey is true.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holding the state object rather than a copied Boolean lets each recomposition read the current
 * flag.
 */
internal class ComposeScreenFetchKeyContent(
    private val isFetchingKey: MutableState<Boolean>
) {
    @Composable
    fun Content(rowScope: RowScope) {
        // While fetching, a 16dp spinner and an 8dp gap come before the label. The label itself
        // stays visible in both states.
        if (isFetchingKey.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text("\ud83d\udd0d Fetch Key")
    }
}

/*
 * Builds the activity's UI as three composable lambdas stored once in an object, so setContent
 * gets a fixed value and each layer calls the next by name.
 */
package jp.welronia.deadman

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jp.welronia.deadman.ui.DeadmanNavHost
import jp.welronia.deadman.ui.theme.DeadmanTheme

// Content tree of MainActivity: theme -> full-size surface -> navigation host.
internal object ComposableSingletons {
  internal val navHostContent: @Composable () -> Unit = {
    DeadmanNavHost()
  }

  /**
   * The background colour is read from the theme's colour scheme, so it only matches DeadmanTheme
   * when invoked inside themedContent.
   */
  internal val surfaceContent: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
    ) {
      ComposableSingletons.navHostContent()
    }
  }

  internal val themedContent: @Composable () -> Unit = {
    DeadmanTheme {
      ComposableSingletons.surfaceContent()
    }
  }
}

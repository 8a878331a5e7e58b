package jp.welronia.deadman

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The whole UI comes from themedContent: theme, full-size surface, then the nav host.
    setContent(content = ComposableSingletons.themedContent)
  }
}

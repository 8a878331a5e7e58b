/*
 * Supplies the app-wide Material 3 theme. Only primary, secondary and error are set in each
 * scheme; every other role keeps the library default from lightColorScheme or darkColorScheme.
 */
package jp.welronia.deadman.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF37474F),
    secondary = Color(0xFF00796B),
    error = Color(0xFFC62828),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFB0BEC5),
    secondary = Color(0xFF80CBC4),
    error = Color(0xFFEF9A9A),
)

/**
 * The app's Material 3 theme: light or dark after the system setting.
 */
@Composable
fun DeadmanTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of the system setting recomposes
    // with the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}

/*
 * Composable body for a back button: a single icon button that calls onNavigateBack directly when
 * tapped, with no state of its own.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 戻るボタンを表示するCompose関数の本体 */
internal class RecipientsScreenBackButton(
	private val onNavigateBack: () -> Unit
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		IconButton(onClick = onNavigateBack) {
			// The auto-mirrored arrow flips in right-to-left layouts, and accessibility services
			// read the description aloud.
			Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
		}
	}
}

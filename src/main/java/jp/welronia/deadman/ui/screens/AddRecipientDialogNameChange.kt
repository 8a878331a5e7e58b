/*
 * Writes each edited name text straight into the name state; blank names are handled only at
 * confirm time.
 */
package jp.welronia.deadman.ui.screens

/** 宛先追加ダイアログの名前変更ハンドラー */
internal class AddRecipientDialogNameChange(
	private val nameState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		nameState.value = it
	}
}

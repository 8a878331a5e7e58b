/*
 * Writes each edited email text straight into the dialog's email state.
 */
package jp.welronia.deadman.ui.screens

/** 宛先追加ダイアログのメールアドレス変更ハンドラー */
internal class AddRecipientDialogEmailChange(
	private val emailState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		emailState.value = it
	}
}

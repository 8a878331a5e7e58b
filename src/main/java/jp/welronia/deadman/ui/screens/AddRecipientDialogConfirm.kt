/*
 * Confirm handler for the add-recipient dialog that reads both text states at the moment of the
 * click, so onAdd always gets the latest typed values.
 */
package jp.welronia.deadman.ui.screens

/** 宛先追加ダイアログの確定ハンドラー。空白の名前は null として渡す */
internal class AddRecipientDialogConfirm(
	private val onAdd: (String, String?) -> Unit,
	private val emailState: androidx.compose.runtime.MutableState<String>,
	private val nameState: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
	override fun invoke() {
		// The email goes through untrimmed; a name of "  " becomes null, while " x " is passed
		// with its spaces.
		onAdd(
			emailState.value,
			nameState.value.ifBlank { null }
		)
	}
}

/*
 * Click handler that only sets the add-dialog flag to true and never resets it.
 */
package jp.welronia.deadman.ui.screens

/** 追加ダイアログを開くための onClick ハンドラー */
internal class ShowAddDialogOnClick(
	private val showAddDialogState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
	override fun invoke() {
		showAddDialogState.value = true
	}
}

/*
 * Click handler that starts recipient deletion by launching a DeleteRecipientTask in the given
 * scope. It returns at once, so the caller does not wait for the network or database work.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 対応するメッセージも含めてネットワーク／ローカルから削除するための onClick ハンドラー */
internal class DeleteRecipientOnClick(
	private val scope: CoroutineScope,
	private val app: DeadmanApp,
	private val recipient: jp.welronia.deadman.api.Recipient,
	private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
	private val recipientsState: androidx.compose.runtime.MutableState<List<jp.welronia.deadman.api.Recipient>>,
	private val errorState: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
	override fun invoke() {
		// The same scope is handed to the task, so the reload that follows the deletion also runs
		// under this scope.
		scope.launch(
			block = DeleteRecipientTask(app, recipient, scope, isLoadingState, recipientsState, errorState)
		)
	}
}

/*
 * Click handler that reloads the recipient list by passing its five held values straight to
 * loadRecipients, the same reload that the add and delete flows run after they succeed.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope

/** 宛先一覧を再読み込みするための onClick ハンドラー */
internal class ReloadRecipientsOnClick(
	private val scope: CoroutineScope,
	private val app: DeadmanApp,
	private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
	private val recipientsState: androidx.compose.runtime.MutableState<List<jp.welronia.deadman.api.Recipient>>,
	private val errorState: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
	override fun invoke() {
		loadRecipients(scope, app, isLoadingState, recipientsState, errorState)
	}
}

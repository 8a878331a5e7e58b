package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp
import kotlinx.coroutines.CoroutineScope

/** 宛先一覧を再読み込みするための onClick ハンドラー */
internal class ReloadRecipientsOnClick(
	private val scope: CoroutineScope,
	private val app: DeadmanApp,
	private val isLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
	private val recipientsDelegate: androidx.compose.runtime.MutableState<List<jp.welronia.deadman.api.Recipient>>,
	private val errorDelegate: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
	override fun invoke() {
		// Uses the same loader and three states as after add and delete, so every path updates
		// them alike.
		loadRecipients(scope, app, isLoadingDelegate, recipientsDelegate, errorDelegate)
	}
}

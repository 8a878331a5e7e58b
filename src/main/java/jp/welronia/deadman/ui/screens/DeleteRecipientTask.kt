/*
 * Deletes one recipient in ordered steps: the server first, then the recipient's local messages,
 * then the local recipient row, and finally a list reload. Any exception stops the remaining steps
 * and is shown through errorState.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import kotlinx.coroutines.CoroutineScope

/** ネットワーク削除→DB削除→一覧再読み込み。失敗時はエラーを表示 */
internal class DeleteRecipientTask(
	private val app: DeadmanApp,
	private val recipient: jp.welronia.deadman.api.Recipient,
	private val scope: CoroutineScope,
	private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
	private val recipientsState: androidx.compose.runtime.MutableState<List<jp.welronia.deadman.api.Recipient>>,
	private val errorState: androidx.compose.runtime.MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(coroutineScope: CoroutineScope) {
		try {
			// If no token is stored, !! throws here, so nothing is deleted on the server or
			// locally.
			val token = app.preferencesManager.getBearerToken()!!
			DeadmanApi.service.deleteRecipient(token, recipient.id)
			// Local rows are removed only after the server delete returned without throwing, so a
			// network failure keeps local data; messages go before their recipient.
			app.database.messageDao().deleteByRecipientId(recipient.id)
			app.database.recipientDao().deleteById(recipient.id)
			loadRecipients(scope, app, isLoadingState, recipientsState, errorState)
		} catch (e: Exception) {
			// If a local delete throws, the reload is skipped and only the message, which can be
			// null, is stored.
			errorState.value = e.message
		}
	}
}

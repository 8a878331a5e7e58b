/*
 * Adds one recipient through the API and then refreshes the shared recipient list. Its suspend
 * (CoroutineScope) -> Unit type fits a coroutine launch block, and it reports every outcome
 * through the Compose states it holds.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.RecipientRequest
import kotlinx.coroutines.CoroutineScope

/** 宛先を追加して loadRecipients を呼ぶ。失敗時はエラーを表示 */
internal class AddRecipientAction(
	private val app: DeadmanApp,
	private val email: String,
	private val name: String?,
	private val scope: CoroutineScope,
	private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
	private val recipientsState: androidx.compose.runtime.MutableState<List<jp.welronia.deadman.api.Recipient>>,
	private val errorState: androidx.compose.runtime.MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(coroutineScope: CoroutineScope) {
		try {
			// If no token is stored, !! throws, and the catch below turns that into an error
			// message rather than a crash.
			val token = app.preferencesManager.getBearerToken()!!
			DeadmanApi.service.addRecipient(token, RecipientRequest(email, name))
			// This runs only if addRecipient returned without throwing, and the reload uses the
			// scope held by the class, not the one passed to invoke.
			loadRecipients(scope, app, isLoadingState, recipientsState, errorState)
		} catch (e: Exception) {
			// Exceptions thrown by the token lookup, the request or the reload call all land here;
			// the message can be null, which leaves errorState null.
			errorState.value = e.message
		}
	}
}

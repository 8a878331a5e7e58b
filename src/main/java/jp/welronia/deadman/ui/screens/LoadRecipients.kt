/*
 * Launches a load of the signed-in user's recipients, makes sure each has a local row, and then
 * publishes the list, with the loading and error states framing the attempt.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.data.RecipientEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 宛先一覧をサーバーから読み込む。A server recipient missing from the local table is inserted
 * under the server's id (a message row needs it); an existing row is never replaced, since a
 * REPLACE would drop its stored key and, by the cascade, its draft.
 */
internal fun loadRecipients(
	scope: CoroutineScope,
	app: DeadmanApp,
	isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
	recipientsState: androidx.compose.runtime.MutableState<List<jp.welronia.deadman.api.Recipient>>,
	errorState: androidx.compose.runtime.MutableState<String?>
) {
	scope.launch {
		isLoadingState.value = true
		errorState.value = null
		try {
			// With no stored token, !! throws, and the catch below puts that exception's message
			// into errorState.
			val token = app.preferencesManager.getBearerToken()!!
			val recipients = DeadmanApi.service.getRecipients(token)
			val dao = app.database.recipientDao()
			for (r in recipients) {
				// One lookup per recipient, so 10 recipients mean 10 queries before the list
				// appears.
				if (dao.getById(r.id) == null) {
					// The first two arguments both take the server id, and the last three start as
					// null.
					dao.insert(RecipientEntity(r.id, r.id, r.email, r.name, null, null, null))
				}
			}
			// The list is published only after every missing row exists, so a recipient chosen
			// from it already has its local row.
			recipientsState.value = recipients
		} catch (e: Exception) {
			errorState.value = e.message
		} finally {
			// The spinner clears after success, failure and cancellation alike.
			isLoadingState.value = false
		}
	}
}

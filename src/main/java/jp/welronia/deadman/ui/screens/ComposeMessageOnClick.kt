/*
 * Click handler for one recipient row that forwards that recipient's id to onComposeMessage.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.api.Recipient

internal class ComposeMessageOnClick(
	private val onComposeMessage: (String) -> Unit,
	private val recipient: Recipient
) : () -> Unit {
	override fun invoke() {
		// The recipient is fixed at construction, so each row needs its own instance.
		onComposeMessage(recipient.id)
	}
}

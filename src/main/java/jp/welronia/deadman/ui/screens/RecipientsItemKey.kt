/*
 * Turns a per-recipient key function into an index lookup, e.g. index 2 gives key(items[2]).
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.api.Recipient

class RecipientsItemKey(
	private val key: (Recipient) -> Any,
	private val items: List<Recipient>
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}

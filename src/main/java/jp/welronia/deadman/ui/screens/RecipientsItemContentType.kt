/*
 * Adapts a per-recipient contentType function to an index-based one by looking up items[index]; an
 * index outside the list throws.
 */
package jp.welronia.deadman.ui.screens

import jp.welronia.deadman.api.Recipient

class RecipientsItemContentType(
	private val contentType: (Recipient) -> Any?,
	private val items: List<Recipient>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * The content-type function handed to RecipientsItemContentType for the recipient list.
 */
package jp.welronia.deadman.ui.screens

object RecipientsItemDefaultContentType : (Any?) -> Any? {
	/**
	 * Null for every item, so all items share one content type.
	 */
	override fun invoke(item: Any?): Any? = null
}

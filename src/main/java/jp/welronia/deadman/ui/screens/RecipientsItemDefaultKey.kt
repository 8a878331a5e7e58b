package jp.welronia.deadman.ui.screens

object RecipientsItemDefaultKey : (Any?) -> Any? {
	/**
	 * Null for every item, so no item gets a stable key of its own.
	 */
	override fun invoke(item: Any?): Any? = null
}

/*
 * Wraps a single boolean ok flag as the whole result.
 */
package jp.welronia.deadman.api

data class OkResponse(val ok: Boolean)

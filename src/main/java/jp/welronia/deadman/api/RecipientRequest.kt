/*
 * Same email and name as Recipient, without id or creation time.
 */
package jp.welronia.deadman.api

data class RecipientRequest(
    val email: String,
    val name: String?
)

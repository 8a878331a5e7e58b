/*
 * Holds a recipient's id and email; name is nullable, createdAt defaults null.
 */
package jp.welronia.deadman.api

data class Recipient(
    val id: String,
    val email: String,
    val name: String?,
    val createdAt: String? = null
)

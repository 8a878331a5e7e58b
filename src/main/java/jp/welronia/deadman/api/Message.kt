/*
 * Holds one message by id; recipient email and name default to null.
 */
package jp.welronia.deadman.api

data class Message(
    val id: String,
    val recipientId: String,
    val subject: String,
    val encryptedBody: String,
    val updatedAt: String?,
    val recipientEmail: String? = null,
    val recipientName: String? = null
)

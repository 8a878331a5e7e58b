/*
 * Groups recipient id, subject and body, with no id or timestamp.
 */
package jp.welronia.deadman.api

data class MessageRequest(
    val recipientId: String,
    val subject: String,
    val encryptedBody: String
)

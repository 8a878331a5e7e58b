/*
 * Holds a message id; created and updated flags default to null.
 */
package jp.welronia.deadman.api

data class MessageResponse(
    val id: String,
    val created: Boolean? = null,
    val updated: Boolean? = null
)

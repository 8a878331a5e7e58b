/*
 * Reply to keepalive: a success flag and the server's timestamp, kept as an unparsed string.
 */
package jp.welronia.deadman.api

data class KeepaliveResponse(
  val ok: Boolean,
  val timestamp: String,
)

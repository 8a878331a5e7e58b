/*
 * Holds the token and user id returned by both register and login.
 */
package jp.welronia.deadman.api

data class AuthResponse(
  val token: String,
  val userId: String,
)

/*
 * Request body for changePassword, carrying the current password alongside the new one.
 */
package jp.welronia.deadman.api

data class ChangePasswordRequest(
  val currentPassword: String,
  val newPassword: String,
)

/*
 * Email and password are required; minutes and timezone default to null.
 */
package jp.welronia.deadman.api

data class RegisterRequest(
    val email: String,
    val password: String,
    val warningMinutes: Int? = null,
    val triggerMinutes: Int? = null,
    val timezone: String? = null
)

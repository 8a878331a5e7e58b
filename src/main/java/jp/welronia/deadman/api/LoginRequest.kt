package jp.welronia.deadman.api

/**
 * Body of auth/login; the reply is the same AuthResponse as register's.
 */
data class LoginRequest(
    val email: String,
    val password: String,
)

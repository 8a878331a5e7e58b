/*
 * Carries an email, warning and trigger minutes, and a timezone defaulting to UTC.
 */
package jp.welronia.deadman.api

data class SettingsResponse(
    val email: String,
    val warningMinutes: Int,
    val triggerMinutes: Int,
    val timezone: String = "UTC",
)

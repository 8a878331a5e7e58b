/*
 * All three settings default to null, so callers may leave any out.
 */
package jp.welronia.deadman.api

data class SettingsRequest(
    val warningMinutes: Int? = null,
    val triggerMinutes: Int? = null,
    val timezone: String? = null
)

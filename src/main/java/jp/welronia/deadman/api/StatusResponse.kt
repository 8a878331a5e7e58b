/*
 * Carries last-keepalive timing, nullable warning and trigger timestamps, both minute thresholds,
 * and recipient and message counts.
 */
package jp.welronia.deadman.api

data class StatusResponse(
    val lastKeepalive: String,
    val minutesSincePing: Int,
    val warningSentAt: String?,
    val triggeredAt: String?,
    val warningMinutes: Int,
    val triggerMinutes: Int,
    val recipientCount: Int,
    val messageCount: Int,
)

package jp.welronia.deadman.data

/**
 * Key fields are nullable; previousFingerprint defaults to null, so callers may omit it.
 */
data class RecipientEntity(
    val id: String,
    val serverId: String,
    val email: String,
    val name: String?,
    val gpgKey: String?,
    val keyFingerprint: String?,
    val keyFetchedAt: Long?,
    val previousFingerprint: String? = null,
)

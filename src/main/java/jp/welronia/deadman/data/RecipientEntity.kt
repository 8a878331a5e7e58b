/*
 * Room row for the recipients table, storing several properties under different column names, such
 * as email in protonmailEmail and gpgKey in publicKey.
 */
package jp.welronia.deadman.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Key, fingerprint and fetch time are nullable, and previousFingerprint defaults to null, so
 * callers may omit it.
 */
@Entity(tableName = "recipients")
data class RecipientEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    @ColumnInfo(name = "protonmailEmail") val email: String,
    val name: String?,
    @ColumnInfo(name = "publicKey") val gpgKey: String?,
    @ColumnInfo(name = "fingerprint") val keyFingerprint: String?,
    val keyFetchedAt: Long?,
    val previousFingerprint: String? = null,
)

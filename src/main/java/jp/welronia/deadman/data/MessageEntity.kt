/*
 * Room table row for one message, linked to a recipient row so that deleting the recipient also
 * deletes its messages; the index on recipientId serves that foreign key. hasUnsyncedChanges
 * compares the current encrypted body with the last synced copy.
 */
package jp.welronia.deadman.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(
            entity = RecipientEntity::class,
            parentColumns = ["id"],
            childColumns = ["recipientId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("recipientId")]
)
data class MessageEntity(
    @PrimaryKey val id: String,
    val recipientId: String,
    val subject: String,
    val body: String,
    val encryptedBody: String?,
    val updatedAt: Long,
    val syncedAt: Long?,
    val syncedEncryptedBody: String? = null
) {
    /**
     * True when no synced copy was ever recorded, or when the encrypted body differs from it; a
     * null encryptedBody with a non-null synced copy also counts as changed.
     */
    val hasUnsyncedChanges: Boolean
        get() = syncedEncryptedBody == null || encryptedBody != syncedEncryptedBody
}

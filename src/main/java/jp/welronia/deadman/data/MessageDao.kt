/*
 * Room DAO for the messages table. It reads one row for a recipient, inserts or upserts a row,
 * records the server's copy after a sync, and deletes the rows for one recipient or all of them.
 */
package jp.welronia.deadman.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

/**
 * One local message (draft) per recipient; the screens read it by recipient id.
 */
@Dao
interface MessageDao {
    /**
     * Returns null when the recipient has no row; if several matched, just one would come back.
     */
    @Query("SELECT * FROM messages WHERE recipientId = :recipientId LIMIT 1")
    suspend fun getByRecipientId(recipientId: String): MessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity)

    /**
     * Upsert updates an existing row with the same primary key in place, while insert's REPLACE
     * deletes and reinserts it.
     */
    @Upsert
    suspend fun upsert(message: MessageEntity)

    /**
     * Records the ciphertext that the server now holds, so the next load can detect a conflict.
     */
    @Query("UPDATE messages SET syncedAt = :syncedAt, syncedEncryptedBody = :syncedEncryptedBody WHERE id = :id")
    suspend fun markSynced(id: String, syncedAt: Long, syncedEncryptedBody: String)

    @Query("DELETE FROM messages WHERE recipientId = :recipientId")
    suspend fun deleteByRecipientId(recipientId: String)

    /**
     * Removes every stored message for every recipient.
     */
    @Query("DELETE FROM messages")
    suspend fun deleteAll()
}

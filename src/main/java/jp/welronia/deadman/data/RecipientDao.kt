/*
 * Room access to the recipients table: sorted and keyed reads, replace-on-conflict inserts,
 * deletes, and a targeted key update. MessageEntity's foreign key cascades, so deleting a
 * recipient here also removes that recipient's messages.
 */
package jp.welronia.deadman.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecipientDao {
    @Query("SELECT * FROM recipients ORDER BY name ASC")
    suspend fun getAll(): List<RecipientEntity>

    @Query("SELECT * FROM recipients WHERE id = :id")
    suspend fun getById(id: String): RecipientEntity?

    @Query("SELECT * FROM recipients WHERE protonmailEmail = :email")
    suspend fun getByEmail(email: String): RecipientEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recipient: RecipientEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(recipients: List<RecipientEntity>)

    @Delete
    suspend fun delete(recipient: RecipientEntity)

    @Query("DELETE FROM recipients WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM recipients")
    suspend fun deleteAll()

    /**
     * Overwrites only the four key columns of one row and leaves the other columns as they are; an
     * id with no matching row changes nothing. The caller supplies the previous fingerprint.
     */
    @Query("UPDATE recipients SET publicKey = :key, fingerprint = :fingerprint, previousFingerprint = :previousFingerprint, keyFetchedAt = :fetchedAt WHERE id = :id")
    suspend fun updateKey(id: String, key: String, fingerprint: String?, previousFingerprint: String?, fetchedAt: Long)
}

/*
 * Room database behind PlayerStore: one key-value table of JSON strings, read by key or by a key
 * prefix that matches literally.
 */
package com.brivarex.player.data

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import kotlinx.serialization.Serializable

@Entity(tableName = "state_records")
data class StateRecord(@PrimaryKey val key: String, val value: String)

@Dao
interface StateRecordDao {
    @Query("SELECT * FROM state_records WHERE `key` = :key")
    suspend fun get(key: String): StateRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(record: StateRecord)

    // substr compares the prefix as plain text, so "_" and "%" in an id match only themselves.
    @Query("SELECT * FROM state_records WHERE substr(`key`, 1, length(:prefix)) = :prefix ORDER BY `key`")
    suspend fun list(prefix: String): List<StateRecord>

    @Query("DELETE FROM state_records WHERE `key` = :key")
    suspend fun remove(key: String)

    @Query("DELETE FROM state_records WHERE substr(`key`, 1, length(:prefix)) = :prefix")
    suspend fun clear(prefix: String)
}

@Database(entities = [StateRecord::class], version = 1, exportSchema = false)
abstract class PlayerDatabase : RoomDatabase() {
    abstract fun records(): StateRecordDao
}

/** One line of the player's own log, kept per branch by PlayerStore.saveLogs. */
@Serializable
data class LogEvent(val level: String, val source: String, val message: String?, val time: Long)

/*
 * Room access for History: getAll lists rows newest first by descending uid, and the others
 * insert, delete one or clear every row.
 */
package com.jalteria.bcalculator

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryDao {
    @Query("SELECT * FROM History ORDER BY uid DESC")
    suspend fun getAll(): MutableList<History>

    @Delete
    suspend fun delete(history: History)

    @Insert
    suspend fun insert(history: History)

    @Query("DELETE FROM History")
    fun deleteAll()

}

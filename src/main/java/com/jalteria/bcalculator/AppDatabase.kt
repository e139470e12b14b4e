/*
 * Room database at schema version 1 that exposes the DAO for History rows.
 */
package com.jalteria.bcalculator

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(version = 1, entities = [History::class])
abstract class AppDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao
}

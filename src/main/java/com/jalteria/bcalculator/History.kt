package com.jalteria.bcalculator

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Table name defaults to the class name, which the HistoryDao queries rely on as "History".
 */
@Entity
data class History(@PrimaryKey(autoGenerate = true) var uid: Int, @ColumnInfo(name = "equation") val equString: String?, @ColumnInfo(name = "result") val equResult: String?)

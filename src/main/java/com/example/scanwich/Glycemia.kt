package com.example.scanwich

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room assign a new id on insert. Any other id replaces the existing row under
 * REPLACE.
 */
@Entity(tableName = "glycemia")
data class Glycemia(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val date: Long,
    val value: Double,
    val moment: String
)

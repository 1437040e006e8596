/*
 * Room entity for the sports table; the id is supplied by the caller, not generated, and calories
 * may be null.
 */
package com.example.scanwich

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sports")
data class SportActivity(
    @PrimaryKey val id: Long,
    val name: String,
    val type: String,
    val distance: Float,
    val movingTime: Int,
    val calories: Float?,
    val date: Long
)

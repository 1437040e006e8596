/*
 * Room entity for one row of the meals table; an id of 0 lets Room generate the key on insert, and
 * the macros default to zero.
 */
package com.example.scanwich

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meals")
data class Meal(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,

    val date: Long,
    val name: String = "Repas",
    val analysisText: String,
    val totalCalories: Int,
    val carbs: Int = 0,
    val protein: Int = 0,
    val fat: Int = 0,
    val type: String = "Collation"
)

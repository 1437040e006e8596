/*
 * Room data-access interface for the meals, glycemia and sports tables. Meals and glycemia each
 * have a day-range query, an all-rows query, a single insert and a delete. Sports has only the two
 * queries and a bulk insert. Every query returns a Flow ordered newest date first, which emits
 * again when its table changes.
 */
package com.example.scanwich

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    /**
     * Both bounds are inclusive, so callers pass the first and last instant of the day, in the
     * same unit as date.
     */
    @Query("SELECT * FROM meals WHERE date >= :startOfDay AND date <= :endOfDay ORDER BY date DESC")
    fun getMealsForDay(startOfDay: Long, endOfDay: Long): Flow<List<Meal>>

    @Query("SELECT * FROM meals ORDER BY date DESC")
    fun getAllMeals(): Flow<List<Meal>>

    /**
     * REPLACE overwrites any row that has the same id. The returned Long is the rowid of the
     * inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMeal(meal: Meal): Long

    @Delete
    suspend fun deleteMeal(meal: Meal)

    @Query("SELECT * FROM glycemia WHERE date >= :startOfDay AND date <= :endOfDay ORDER BY date DESC")
    fun getGlycemiaForDay(startOfDay: Long, endOfDay: Long): Flow<List<Glycemia>>

    @Query("SELECT * FROM glycemia ORDER BY date DESC")
    fun getAllGlycemia(): Flow<List<Glycemia>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGlycemia(glycemia: Glycemia): Long

    @Delete
    suspend fun deleteGlycemia(glycemia: Glycemia)

    @Query("SELECT * FROM sports WHERE date >= :startOfDay AND date <= :endOfDay ORDER BY date DESC")
    fun getSportsForDay(startOfDay: Long, endOfDay: Long): Flow<List<SportActivity>>

    @Query("SELECT * FROM sports ORDER BY date DESC")
    fun getAllSports(): Flow<List<SportActivity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSports(sports: List<SportActivity>)
}

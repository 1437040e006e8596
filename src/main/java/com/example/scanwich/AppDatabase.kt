/*
 * Declares the Room database holding meals, glycemia and sports at schema version 6. getDatabase
 * hands out one shared instance per process.
 */
package com.example.scanwich

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Meal::class, Glycemia::class, SportActivity::class], version = 6, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
    
    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null
        
        fun getDatabase(context: Context): AppDatabase {
            // Double-checked locking: the @Volatile field makes a published instance visible to
            // all threads. The second check inside synchronized stops two threads from both
            // building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // applicationContext keeps the singleton from holding on to an Activity. The
                // destructive fallback drops and recreates every table whenever the version
                // changes without a migration, so all stored rows are lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_db"
                )
                .fallbackToDestructiveMigration() // Permet de régénérer la BD si version change (évite crash)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}

/*
 * Concrete Room database behind AppDatabase. It creates and drops the meals, glycemia and sports
 * tables, and checks that the live schema matches the entity definitions. It also sets up change
 * tracking and supplies the DAO. Room drives the open delegate's callbacks while opening the file.
 * The invalidation tracker watches the same three tables, so the DAO's Flows re-query after
 * writes. appDao hands out a single lazily built AppDao_Impl.
 */
package com.example.scanwich

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built on the first appDao() call and reused after that. lazy's default mode is
   * synchronized, so concurrent callers all receive the same instance.
   */
  private val _appDao: Lazy<AppDao> = lazy {
    AppDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 6 matches the @Database declaration. The two strings are schema identity hashes that
    // Room checks against the hash recorded in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "6789048586a8b6e3dea25931afce45b6", "f5925eeaf71c66560e111061059f1383") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // meals and glycemia use AUTOINCREMENT ids, so an entity id of 0 is treated as unset and
        // SQLite assigns the next id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `name` TEXT NOT NULL, `analysisText` TEXT NOT NULL, `totalCalories` INTEGER NOT NULL, `carbs` INTEGER NOT NULL, `protein` INTEGER NOT NULL, `fat` INTEGER NOT NULL, `type` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `glycemia` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `value` REAL NOT NULL, `moment` TEXT NOT NULL)")
        // sports has a plain integer primary key with no AUTOINCREMENT, so its ids come from the
        // inserted objects. Its calories column is the only nullable column across the three
        // tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sports` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `distance` REAL NOT NULL, `movingTime` INTEGER NOT NULL, `calories` REAL, `date` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table keeps a single fixed-id row holding the current schema hash. Room
        // reads it on later opens to detect a file whose schema differs from this build.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6789048586a8b6e3dea25931afce45b6')")
      }

      // Used when Room rebuilds the database, as with the destructive fallback set in AppDatabase.
      // Only the three entity tables are dropped.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `meals`")
        connection.execSQL("DROP TABLE IF EXISTS `glycemia`")
        connection.execSQL("DROP TABLE IF EXISTS `sports`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts table-change tracking on this connection, so the observers behind the DAO's Flows
      // are notified of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before any migration runs.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // For each table, builds the expected TableInfo from the entity definition and compares it
      // with what read finds in the file. It returns at the first mismatch, with a message showing
      // the expected and found shapes. The result is valid only when all three tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsMeals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are: name, SQL type, not-null flag, primary-key position (1 for id, 0
        // otherwise), default value and origin.
        _columnsMeals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("date", TableInfo.Column("date", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("analysisText", TableInfo.Column("analysisText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("totalCalories", TableInfo.Column("totalCalories", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("carbs", TableInfo.Column("carbs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("protein", TableInfo.Column("protein", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("fat", TableInfo.Column("fat", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMeals: TableInfo = TableInfo("meals", _columnsMeals, _foreignKeysMeals,
            _indicesMeals)
        // read inspects the table as it exists in the database file. Any difference in column
        // name, type, nullability or key position makes the comparison fail.
        val _existingMeals: TableInfo = read(connection, "meals")
        if (!_infoMeals.equals(_existingMeals)) {
          // trimMargin strips each line up to and including its leading |, so the message starts
          // with the table and entity names.
          return ValidationResult(false, """
              |meals(com.example.scanwich.Meal).
              | Expected:
              |${_infoMeals}
              | Found:
              |${_existingMeals}
              """.trimMargin())
        }
        val _columnsGlycemia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGlycemia.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGlycemia.put("date", TableInfo.Column("date", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGlycemia.put("value", TableInfo.Column("value", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGlycemia.put("moment", TableInfo.Column("moment", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGlycemia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGlycemia: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGlycemia: TableInfo = TableInfo("glycemia", _columnsGlycemia, _foreignKeysGlycemia,
            _indicesGlycemia)
        val _existingGlycemia: TableInfo = read(connection, "glycemia")
        if (!_infoGlycemia.equals(_existingGlycemia)) {
          return ValidationResult(false, """
              |glycemia(com.example.scanwich.Glycemia).
              | Expected:
              |${_infoGlycemia}
              | Found:
              |${_existingGlycemia}
              """.trimMargin())
        }
        val _columnsSports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSports.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSports.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSports.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSports.put("distance", TableInfo.Column("distance", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSports.put("movingTime", TableInfo.Column("movingTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here, matching the nullable calories column and the nullable value that
        // estimateCaloriesFromDb reads through ?:.
        _columnsSports.put("calories", TableInfo.Column("calories", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSports.put("date", TableInfo.Column("date", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSports: TableInfo = TableInfo("sports", _columnsSports, _foreignKeysSports,
            _indicesSports)
        val _existingSports: TableInfo = read(connection, "sports")
        if (!_infoSports.equals(_existingSports)) {
          return ValidationResult(false, """
              |sports(com.example.scanwich.SportActivity).
              | Expected:
              |${_infoSports}
              | Found:
              |${_existingSports}
              """.trimMargin())
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so tracking covers exactly the three entity tables named
   * here.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "meals", "glycemia", "sports")
  }

  public override fun clearAllTables() {
    // Deletes all rows from the three tables and keeps their structure. The false argument states
    // that the schema has no foreign keys.
    super.performClear(false, "meals", "glycemia", "sports")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // AppDao is the only DAO, so it is the only entry. Its converter list comes from AppDao_Impl.
    _typeConvertersMap.put(AppDao::class, AppDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations are declared, so this set and the list below are both empty. A version
   * change therefore falls back to the destructive rebuild.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun appDao(): AppDao = _appDao.value
}

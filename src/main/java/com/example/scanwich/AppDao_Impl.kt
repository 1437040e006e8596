/*
 * Implements AppDao for three tables: meals, glycemia and sports. Writes go through the insert and
 * delete adapters inside performSuspending, which makes each one a suspending call on a writable
 * connection within a transaction. Reads go through the private query helper, which wraps a SQL
 * string in a Flow that Room runs again whenever its table changes. The per-table readers then
 * turn each row into a Meal, Glycemia or SportActivity by column index. Meal and glycemia rows get
 * a new id from SQLite when their id is 0, while sports keep the id they are given.
 */
package com.example.scanwich

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDao_Impl(
  private val __db: RoomDatabase,
) : AppDao {
  // nullif(?, 0): an id of 0 is bound as NULL, so SQLite assigns a new one.
  private val __insertAdapterOfMeal: EntityInsertAdapter<Meal> = object : EntityInsertAdapter<Meal>() {
    // With INSERT OR REPLACE, a row whose id already exists is replaced by these values. So
    // calling insertMeal with an existing id edits that meal, as when DataTest's 100 kcal meal
    // becomes 150.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `meals` (`id`,`date`,`name`,`analysisText`,`totalCalories`,`carbs`,`protein`,`fat`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Meal) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.date)
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.analysisText)
      statement.bindLong(5, entity.totalCalories.toLong())
      statement.bindLong(6, entity.carbs.toLong())
      statement.bindLong(7, entity.protein.toLong())
      statement.bindLong(8, entity.fat.toLong())
      statement.bindText(9, entity.type)
    }
  }

  private val __insertAdapterOfGlycemia: EntityInsertAdapter<Glycemia> = object : EntityInsertAdapter<Glycemia>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `glycemia` (`id`,`date`,`value`,`moment`) VALUES (nullif(?, 0),?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Glycemia) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.date)
      statement.bindDouble(3, entity.value)
      statement.bindText(4, entity.moment)
    }
  }

  /**
   * The id is bound as given, with no nullif, so the activity's own id is the key. A second sync
   * of activity 7 replaces its row instead of adding another.
   */
  private val __insertAdapterOfSportActivity: EntityInsertAdapter<SportActivity> = object : EntityInsertAdapter<SportActivity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `sports` (`id`,`name`,`type`,`distance`,`movingTime`,`calories`,`date`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SportActivity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.type)
      // The Float distance is stored as a double and read back with toFloat, so 1f comes back as
      // 1f.
      statement.bindDouble(4, entity.distance.toDouble())
      statement.bindLong(5, entity.movingTime.toLong())
      // A missing calorie count is stored as NULL, and querySports turns it back into null through
      // isNull.
      val _tmpCalories: Float? = entity.calories
      if (_tmpCalories == null) {
        statement.bindNull(6)
      } else {
        statement.bindDouble(6, _tmpCalories.toDouble())
      }
      statement.bindLong(7, entity.date)
    }
  }

  /**
   * Delete adapters bind only the id, so the other fields of the entity passed in play no part. An
   * id with no row deletes nothing and raises no error.
   */
  private val __deleteAdapterOfMeal: EntityDeleteOrUpdateAdapter<Meal> = object : EntityDeleteOrUpdateAdapter<Meal>() {
    protected override fun createQuery(): String = "DELETE FROM `meals` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Meal) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  private val __deleteAdapterOfGlycemia: EntityDeleteOrUpdateAdapter<Glycemia> = object : EntityDeleteOrUpdateAdapter<Glycemia>() {
    protected override fun createQuery(): String = "DELETE FROM `glycemia` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Glycemia) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  /**
   * The false and true arguments ask for a writable connection inside a transaction.
   * insertAndReturnId returns the row id SQLite used, and DataTest reuses that id to replace the
   * meal.
   */
  public override suspend fun insertMeal(meal: Meal): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMeal.insertAndReturnId(_connection, meal)
  }

  public override suspend fun deleteMeal(meal: Meal): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMeal.handle(_connection, meal)
  }

  public override suspend fun insertGlycemia(glycemia: Glycemia): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGlycemia.insertAndReturnId(_connection, glycemia)
  }

  public override suspend fun deleteGlycemia(glycemia: Glycemia): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfGlycemia.handle(_connection, glycemia)
  }

  /**
   * The whole list goes in under one call and one transaction. An empty list inserts nothing.
   */
  public override suspend fun insertSports(sports: List<SportActivity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSportActivity.insert(_connection, sports)
  }

  /**
   * Both bounds are inclusive. For the range 1000..2000, dates 1000 and 2000 are kept, while 999
   * and 2001 are left out.
   */
  public override fun getMealsForDay(startOfDay: Long, endOfDay: Long): Flow<List<Meal>> =
      queryMeals("SELECT * FROM meals WHERE date >= ? AND date <= ? ORDER BY date DESC", startOfDay, endOfDay)

  public override fun getAllMeals(): Flow<List<Meal>> = queryMeals("SELECT * FROM meals ORDER BY date DESC")

  public override fun getGlycemiaForDay(startOfDay: Long, endOfDay: Long): Flow<List<Glycemia>> =
      queryGlycemia("SELECT * FROM glycemia WHERE date >= ? AND date <= ? ORDER BY date DESC", startOfDay, endOfDay)

  public override fun getAllGlycemia(): Flow<List<Glycemia>> = queryGlycemia("SELECT * FROM glycemia ORDER BY date DESC")

  public override fun getSportsForDay(startOfDay: Long, endOfDay: Long): Flow<List<SportActivity>> =
      querySports("SELECT * FROM sports WHERE date >= ? AND date <= ? ORDER BY date DESC", startOfDay, endOfDay)

  public override fun getAllSports(): Flow<List<SportActivity>> = querySports("SELECT * FROM sports ORDER BY date DESC")

  // Runs _sql with _args bound in order and re-runs it whenever _table changes.
  private fun <T> query(_table: String, _sql: String, _args: LongArray, _read: (SQLiteStatement) -> T): Flow<List<T>> =
      createFlow(__db, false, arrayOf(_table)) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // The finally block closes the statement even when a row reader or the binding throws.
    try {
      // SQLite parameters start at 1, so _args[0] fills the first ?. For the all-rows queries,
      // _args is empty.
      _args.forEachIndexed { _index, _arg -> _stmt.bindLong(_index + 1, _arg) }
      val _result: MutableList<T> = mutableListOf()
      // step returns true once for each row, so the list follows the SQL's ORDER BY date DESC.
      while (_stmt.step()) {
        _result.add(_read(_stmt))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  // SELECT * returns the columns in the order of the table's CREATE TABLE in AppDatabase_Impl.
  private fun queryMeals(_sql: String, vararg _args: Long): Flow<List<Meal>> = query("meals", _sql, _args) { _stmt ->
    Meal(_stmt.getLong(0).toInt(), _stmt.getLong(1), _stmt.getText(2), _stmt.getText(3), _stmt.getLong(4).toInt(),
        _stmt.getLong(5).toInt(), _stmt.getLong(6).toInt(), _stmt.getLong(7).toInt(), _stmt.getText(8))
  }

  private fun queryGlycemia(_sql: String, vararg _args: Long): Flow<List<Glycemia>> = query("glycemia", _sql, _args) { _stmt ->
    Glycemia(_stmt.getLong(0).toInt(), _stmt.getLong(1), _stmt.getDouble(2), _stmt.getText(3))
  }

  /**
   * A NULL calories column (index 5) becomes null; distance is read as a double and narrowed back
   * to Float.
   */
  private fun querySports(_sql: String, vararg _args: Long): Flow<List<SportActivity>> = query("sports", _sql, _args) { _stmt ->
    SportActivity(_stmt.getLong(0), _stmt.getText(1), _stmt.getText(2), _stmt.getDouble(3).toFloat(), _stmt.getLong(4).toInt(),
        if (_stmt.isNull(5)) null else _stmt.getDouble(5).toFloat(), _stmt.getLong(6))
  }

  public companion object {
    /**
     * The list is empty because every field maps directly to a long, a double or text, so no
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Checks, below the UI, the rules the screens rely on. These cover the DAO's date ranges,
 * ordering, id assignment, replace, delete and Flow emissions, and that concurrent getDatabase
 * callers share one instance. They also cover MainActivity storing tokens from a Strava callback
 * both at launch and when already open, and ApiClient's token refresh, date parsing and calorie
 * estimate. Each test starts with empty tables and the Stubs client id and secret in prefs. DAO
 * calls run under runBlocking.
 */
package com.example.scanwich

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: AppDao through AppDatabase.getDatabase, Strava's callback, ApiClient. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    /**
     * This is the same singleton database the app uses.
     */
    private val dao = AppDatabase.getDatabase(context).appDao()

    @Before
    fun setUp() {
        // clearAllTables may not run on the main thread, which the Robolectric test thread is.
        thread { AppDatabase.getDatabase(context).clearAllTables() }.join()
        prefs.edit().putString("strava_client_id", Stubs.STRAVA_CLIENT_ID)
            .putString("strava_client_secret", Stubs.STRAVA_CLIENT_SECRET).apply()
    }

    /**
     * id defaults to 0, so each insert gets a new id unless an id is passed.
     */
    private fun meal(date: Long, kcal: Int, id: Int = 0) = Meal(id, date, analysisText = "", totalCalories = kcal)

    @Test
    fun dayBoundsInclusiveNewestFirst() = runBlocking {
        // Dates 999 and 2001 fall just outside the 1000..2000 range. Both bounds themselves are
        // kept, newest first.
        for (date in listOf(999L, 1000L, 2000L, 2001L)) dao.insertMeal(meal(date, 1))
        assertEquals(listOf(2000L, 1000L), dao.getMealsForDay(1000, 2000).first().map { it.date })
        assertEquals(listOf(2001L, 2000L, 1000L, 999L), dao.getAllMeals().first().map { it.date })
    }

    @Test
    fun newIdReplaceAndDelete() = runBlocking {
        val id = dao.insertMeal(meal(1, 100))
        assertNotEquals(id, dao.insertMeal(meal(2, 200)))
        // Reusing the returned id replaces the first meal, so the list becomes 200 (date 2) and
        // then 150 (date 1).
        dao.insertMeal(meal(1, 150, id.toInt()))
        val meals = dao.getAllMeals().first()
        assertEquals(listOf(200, 150), meals.map { it.totalCalories })
        // meals[1] is the date-1 meal, the older one.
        dao.deleteMeal(meals[1])
        assertEquals(listOf(200), dao.getAllMeals().first().map { it.totalCalories })

        dao.insertSports(listOf(SportActivity(7, "A", "Run", 1f, 60, null, 5)))
        // The same id 7 replaces the first row, and a null calorie count then 300f both
        // round-trip.
        dao.insertSports(listOf(SportActivity(7, "B", "Run", 1f, 60, 300f, 5)))
        assertEquals(listOf(SportActivity(7, "B", "Run", 1f, 60, 300f, 5)), dao.getSportsForDay(5, 5).first())
    }

    @Test
    fun concurrentCallersGetOneDatabase() {
        // Clearing INSTANCE through reflection forces both callers to build the database
        // themselves.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val dbs = arrayOfNulls<AppDatabase>(2)
        // Holding AppDatabase's lock until both threads are BLOCKED sends them into getDatabase
        // together once the lock is released. The wait only ends if getDatabase locks on that same
        // object.
        val callers = synchronized(AppDatabase) {
            List(2) { i -> thread { dbs[i] = AppDatabase.getDatabase(context) } }
                .onEach { while (it.state != Thread.State.BLOCKED) Thread.yield() }
        }
        callers.forEach { it.join() }
        assertSame(dbs[0], dbs[1])
    }

    @Test
    fun flowReEmitsAfterWrites() = runBlocking {
        withTimeout(10_000) {
            // An unlimited channel means the collector never waits on send.
            val sizes = Channel<Int>(Channel.UNLIMITED)
            // Collecting on IO keeps the collector off runBlocking's thread.
            val collector = launch(Dispatchers.IO) { dao.getAllGlycemia().collect { sizes.send(it.size) } }
            // The first emission is the table as it is now, which is empty.
            assertEquals(0, sizes.receive())
            dao.insertGlycemia(Glycemia(date = 1, value = 1.2, moment = "À jeun"))
            assertEquals(1, sizes.receive())
            dao.deleteGlycemia(dao.getAllGlycemia().first()[0])
            assertEquals(0, sizes.receive())
            // runBlocking waits for its children, so without this cancel the endless collection
            // would never let the test finish.
            collector.cancel()
        }
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s in all. It accepts a token only when it
     * differs from old and an expiry has been stored.
     */
    private fun awaitNewToken(old: String?): String {
        repeat(100) {
            val token = prefs.getString("strava_token", null)
            if (token != null && token != old && prefs.getLong("strava_expires_at", 0) > 0) return token
            Thread.sleep(50)
        }
        throw AssertionError("no Strava token stored")
    }

    @Test
    fun stravaCallbackColdAndOpen() {
        // These are the codes the stub accepts.
        Stubs.strava.codes += listOf("code-1", "code-2")
        val callback = { code: String -> Intent(Intent.ACTION_VIEW, Uri.parse("coloricam://localhost?code=$code")) }
        // setup takes the activity through create, start and resume, with the callback as its
        // launch intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, callback("code-1")).setup()
        val first = awaitNewToken(null)
        // The second code arrives at the already running activity.
        activity.newIntent(callback("code-2"))
        awaitNewToken(first)
        assertNotEquals(null, prefs.getString("strava_refresh_token", null))
    }

    @Test
    fun validStravaToken() = runBlocking {
        // With no token in prefs, the result is null.
        assertNull(ApiClient.getValidStravaToken(prefs))
        val tokens = Stubs.strava.issue()
        // expires_at is in epoch seconds, so this is 60 s from now.
        val later = System.currentTimeMillis() / 1000 + 60
        prefs.edit().putString("strava_token", "valide").putString("strava_refresh_token", tokens.refreshToken)
            .putLong("strava_expires_at", later).apply()
        assertEquals("valide", ApiClient.getValidStravaToken(prefs))

        // A long-past expiry forces a refresh, and the new token is stored.
        prefs.edit().putLong("strava_expires_at", 1).apply()
        val refreshed = ApiClient.getValidStravaToken(prefs)
        assertNotEquals("valide", refreshed)
        assertEquals(refreshed, prefs.getString("strava_token", null))

        // That refresh token is spent: the refresh is refused.
        prefs.edit().putString("strava_refresh_token", tokens.refreshToken).putLong("strava_expires_at", 1).apply()
        // The stub refuses the spent token, so the result is null.
        assertNull(ApiClient.getValidStravaToken(prefs))
    }

    @Test
    fun stravaDateAndCalories() {
        // Whole-second UTC text is parsed to epoch milliseconds. The same text with fractional
        // seconds gives 0.
        assertEquals(1796110200000L, ApiClient.parseStravaDate("2026-12-01T07:30:00Z"))
        assertEquals(0L, ApiClient.parseStravaDate("2026-12-01T07:30:00.250Z"))
        val yoga = SportActivity(1, "Yoga", "Yoga", 0f, 1800, null, 0)
        // At 70 kg, 1800 s of yoga with no calories is estimated at 175 kcal. When calories are
        // present, they are returned as they are.
        assertEquals(175, ApiClient.estimateCaloriesFromDb(yoga, 70.0))
        assertEquals(420, ApiClient.estimateCaloriesFromDb(yoga.copy(calories = 420f), 70.0))
    }
}

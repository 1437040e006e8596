/*
 * Drives the app from its launcher activity under Robolectric, clicking and typing by visible text
 * as a user would. It covers signing in and out, meals added by hand and by analysis, glycemia
 * readings, and Strava connection and sync. Each test starts with empty tables, no stubbed
 * activities and a freshly launched MainActivity. Each test ends by clearing focus, waiting for
 * Compose to go idle and closing the scenario. Remote calls go to Stubs, whose recorded requests
 * and fixed credentials the assertions check.
 */
package com.example.scanwich

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs as a user does them, from MainActivity's launcher intent. `-Dtest=AppTest#start` starts the app. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    // Not the default unconfined dispatcher: the app's coroutines resume on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the same prefs file the app writes, so assertions read what the screens stored.
     */
    private val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        Stubs.strava.activities.clear()
        // clearAllTables may not run on the main thread, and under Robolectric the test thread is
        // the main thread.
        thread { AppDatabase.getDatabase(context).clearAllTables() }.join()
        // This starts the activity the manifest declares as the launcher. The !! fails fast if
        // there is none.
        scenario = ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    // A focused text field's cursor would keep the next test's Compose from getting idle.
    @After
    fun close() {
        scenario.onActivity { it.window.decorView.findFocus()?.clearFocus() }
        compose.waitForIdle()
        scenario.close()
    }

    /**
     * onNodeWithText needs exactly one matching node, so a label that appears twice fails the
     * click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * performTextInput inserts text rather than replacing it, so a field that already holds text
     * needs performTextReplacement instead.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /** The shown texts that contain part, top to bottom, once there are count of them. */
    private fun shown(part: String, count: Int): List<String> {
        // Querying again on each poll picks up rows that arrive after the DAO's Flow emits again.
        val nodes = { compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes() }
        // If the count never matches within 5 s, waitUntil throws and the test fails.
        compose.waitUntil(5000) { nodes().size == count }
        return nodes().map { it.config[SemanticsProperties.Text].joinToString() }
    }

    /**
     * This registers a fake activity for http and https VIEW intents, so resolveActivity finds a
     * handler and the app opens the page instead of showing the no-browser toast.
     */
    private fun installBrowser() {
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /**
     * This reads the data URI of the next activity the app started. It throws if none was started.
     */
    private fun browsed() = shadowOf(context as Application).nextStartedActivity.data.toString()

    @Test
    fun start() {
        println(compose.onRoot().printToString())
        click("Google")
        // With no browser installed, the tap still signs in: the toast appears and the provider is
        // stored.
        assertEquals("Aucun navigateur Web trouvé.", ShadowToast.getTextOfLatestToast())
        assertEquals("Google", prefs.getString("auth_provider", null))
        // The sign-in survives recreation, and then sign-out removes the stored provider.
        scenario.recreate()
        click("Déconnexion")
        assertNull(prefs.getString("auth_provider", null))

        installBrowser()
        click("Google")
        // Once a browser exists, the login page is opened and the main screen is still shown.
        assertEquals("http://login.example:6969/oauth-login?provider=Google", browsed())
        compose.onNodeWithText("Déconnexion").assertExists()
    }

    @Test
    fun meals() {
        click("Google")
        type("Nom", "Pâtes")
        type("Calories", "500")
        click("Ajouter")
        shown(" kcal", 1)
        // Calories was cleared after the first save, so it now holds only "beaucoup", which is not
        // a whole number, and the tap saves nothing.
        type("Calories", "beaucoup")
        click("Ajouter")
        compose.onNodeWithText("Calories").performTextReplacement("120")
        click("Ajouter")
        // The list is newest first, and the blank name falls back to "Repas".
        assertEquals(listOf("Repas (Collation) : 120 kcal", "Pâtes (Collation) : 500 kcal"), shown(" kcal", 2))
        // Index 0 is the top row, which is the newest meal.
        compose.onAllNodesWithText("Supprimer")[0].performClick()
        assertEquals(listOf("Pâtes (Collation) : 500 kcal"), shown(" kcal", 1))
    }

    @Test
    fun mealAnalysis() {
        click("Google")
        click("Photo")
        // This answers the camera request with a 64×48 bitmap in the "data" extra, which
        // TakePicturePreview reads.
        scenario.onActivity {
            val camera = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(camera, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        }
        type("Nom", "Poulet riz")
        click("Analyser")
        // The name was typed, so it wins, and the figures come from the stub's reply.
        assertEquals(listOf("Poulet riz (Collation) : 460 kcal"), shown(" kcal", 1))
        compose.onNodeWithText("Glucides 45 g · Protéines 34 g · Lipides 15 g").assertExists()
        compose.onNodeWithText("Voici l'analyse", substring = true).assertExists()
        // This takes the request the stub recorded and checks that both the typed name and a
        // non-empty image were sent.
        val request = JSONObject(Stubs.n8n.server.takeRequest().body.readUtf8())
        assertEquals("Poulet riz", request.getString("mealName"))
        assertNotEquals("", request.getString("imageBase64"))

        // The wrong key makes the call fail. The finally block restores the key so later tests are
        // unaffected.
        Stubs.n8n.apiKey = "une autre clé"
        try {
            type("Nom", "Pomme")
            click("Analyser")
            compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast().startsWith("Analyse impossible") }
            // Still one row: the failed analysis of "Pomme" saved nothing.
            shown(" kcal", 1)
        } finally {
            Stubs.n8n.apiKey = BuildConfig.N8N_API_KEY
        }
    }

    @Test
    fun glycemia() {
        click("Google")
        click("Glycémie")
        // The comma input checks that "1,05" is stored as 1.05.
        type("Valeur", "1,05")
        type("Moment (À jeun, Après repas…)", "À jeun")
        click("Ajouter")
        shown(" · ", 1)
        // The value was cleared, so this tap saves nothing.
        click("Ajouter")
        type("Valeur", "1.4")
        click("Ajouter")
        // "1.4" was saved with an empty moment and is listed first as the newer reading.
        assertEquals(listOf("1.4 · ", "1.05 · À jeun"), shown(" · ", 2))
        compose.onAllNodesWithText("Supprimer")[0].performClick()
        assertEquals(listOf("1.05 · À jeun"), shown(" · ", 1))
    }

    @Test
    fun stravaConnect() {
        click("Google")
        click("Sport")
        type("Client ID", Stubs.STRAVA_CLIENT_ID)
        type("Client Secret", Stubs.STRAVA_CLIENT_SECRET)
        // No browser is installed yet, but the secret was already saved as it was typed.
        click("Connecter Strava")
        assertEquals("Aucun navigateur Web trouvé.", ShadowToast.getTextOfLatestToast())
        assertEquals(Stubs.STRAVA_CLIENT_SECRET, prefs.getString("strava_client_secret", null))

        installBrowser()
        click("Connecter Strava")
        // The client id is encoded into the authorize link, followed by the app's redirect and the
        // read scope.
        assertEquals("https://www.strava.com/oauth/mobile/authorize?client_id=${Stubs.STRAVA_CLIENT_ID}&redirect_uri=" +
            "coloricam://localhost&response_type=code&approval_prompt=auto&scope=activity:read_all", browsed())
    }

    @Test
    fun stravaSync() {
        // The issued tokens are stored with expires_at 1, far in the past, so the first sync has
        // to refresh them.
        val expired = Stubs.strava.issue()
        prefs.edit().putString("strava_client_id", Stubs.STRAVA_CLIENT_ID)
            .putString("strava_client_secret", Stubs.STRAVA_CLIENT_SECRET).putString("strava_token", expired.accessToken)
            .putString("strava_refresh_token", expired.refreshToken).putLong("strava_expires_at", 1).apply()
        // The activity has no calories, and its date is not today.
        Stubs.strava.activities += StravaActivity(7, "Course du matin", "Run", 5000f, 1800, null, "2026-12-01T07:30:00Z")
        click("Google")
        click("Sport")
        // All days are shown because the activity falls outside today's bounds.
        click("Tous les jours")
        click("Synchroniser")
        // The French locale writes 5.0 km as "5,0", and 350 kcal is the estimate at the default 70
        // kg.
        assertEquals(listOf("5,0 km · 30 min · 350 kcal"), shown(" kcal", 1))
        compose.onNodeWithText("Course du matin (Run)").assertExists()
        // The refreshed access token replaced the expired one in prefs.
        assertNotEquals(expired.accessToken, prefs.getString("strava_token", null))

        // Syncing the same activity id again replaces its row, so one row remains.
        click("Synchroniser")
        shown(" kcal", 1)
        prefs.edit().remove("strava_token").apply()
        click("Synchroniser")
        // With the access token removed, getValidStravaToken gives null and the toast appears.
        compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == "Connectez Strava" }
    }
}

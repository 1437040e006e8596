/*
 * Builds the app's Compose screens: a welcome screen with a single sign-in button, and a main
 * screen with meal, glycemia and sport tabs, all backed by one AppDao. Each tab keeps its inputs
 * in remembered state and writes through the DAO from a coroutine scope tied to the composition.
 * Each tab also lists its rows through rows(), which picks either the all-time Flow or today's
 * Flow from the shared allDays switch and recomposes whenever the DAO emits. A meal can be
 * analysed from a photo, a name or both by a remote call whose JSON reply fills in the figures.
 * Sport rows are synced from Strava after an OAuth sign-in in the browser, with the credentials
 * and body weight kept in SharedPreferences through prefField.
 */
package com.example.scanwich

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The emulated login page, opened by onLaunchEmulatedLogin, stands in for the sign-in service. */
@Composable
fun WelcomeScreen(onLoginSuccess: (String) -> Unit, onLaunchEmulatedLogin: (String) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
        Text("Repas, glycémie et sport")
        // The login page is launched first, and success is reported straight away with the same
        // provider name, without waiting for the page. AppTest.start shows the main screen
        // appearing even when no browser can open the page.
        Button(onClick = {
            onLaunchEmulatedLogin("Google")
            onLoginSuccess("Google")
        }) { Text("Google") }
    }
}

@Composable
fun ScanwichApp(dao: AppDao, onLogout: () -> Unit) {
    // rememberSaveable keeps the tab index (0 to 2) and the switch across activity recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // One switch serves all three tabs, so moving to another tab keeps the all-days choice.
    var allDays by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onLogout) { Text("Déconnexion") }
        }
        TabRow(selectedTabIndex = tab) {
            listOf("Repas", "Glycémie", "Sport").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        // weight(1f) gives the scrolling area all the height left below the header and the tab
        // row.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The whole row is toggleable, and the Switch has no handler of its own, so a tap on
            // the label or on the switch flips allDays exactly once.
            Row(Modifier.fillMaxWidth().toggleable(allDays) { allDays = it }, verticalAlignment = Alignment.CenterVertically) {
                Text("Tous les jours", Modifier.weight(1f))
                Switch(checked = allDays, onCheckedChange = null)
            }
            // Any index other than 0 or 1 shows the sport tab.
            when (tab) {
                0 -> MealsTab(dao, allDays)
                1 -> GlycemiaTab(dao, allDays)
                else -> SportTab(dao, allDays)
            }
        }
    }
}

/** Today's local bounds, both inclusive: 00:00:00.000 to 23:59:59.999. */
fun dayBounds(): Pair<Long, Long> {
    // getInstance starts from the current moment in the device's default time zone, and the set
    // calls truncate it to that day's midnight.
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val start = calendar.timeInMillis
    // Adding a calendar day, rather than a fixed 86,400,000 ms, lands on the next midnight even on
    // a 23- or 25-hour day when the clock changes.
    calendar.add(Calendar.DAY_OF_MONTH, 1)
    return start to calendar.timeInMillis - 1
}

/** All rows, or today's, newest first, kept up to date. */
@Composable
fun <T> rows(allDays: Boolean, all: () -> Flow<List<T>>, forDay: (Long, Long) -> Flow<List<T>>): List<T> {
    // Keying remember on allDays means recompositions reuse one Flow and one collection. Flipping
    // the switch builds a new Flow, and dayBounds is computed only at that moment.
    val flow = remember(allDays) { if (allDays) all() else dayBounds().let { (start, end) -> forDay(start, end) } }
    // The list is empty until the Flow's first emission arrives.
    return flow.collectAsState(emptyList()).value
}

/** One listed row: its non-empty lines, and a delete button when it can be deleted. */
@Composable
fun Entry(vararg lines: String, onDelete: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Empty lines are dropped. For example, a meal added by hand has analysisText "", so it
        // shows only two lines.
        Column(Modifier.weight(1f)) { lines.filter { it.isNotEmpty() }.forEach { Text(it) } }
        // Sport rows pass no onDelete, so they never show the button.
        if (onDelete != null) TextButton(onClick = onDelete) { Text("Supprimer") }
    }
}

/**
 * The tabs call this from rememberCoroutineScope coroutines, which resume on the main thread as
 * Toast needs.
 */
fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/**
 * The reply is parsed for the keys named here. calories is required, and the other keys fall back
 * to a default when missing.
 */
private const val ANALYSIS_PROMPT = "Analyse ce repas (photo et/ou nom). Réponds par un seul objet JSON : " +
    "{\"name\": nom du repas, \"calories\": kcal, \"carbs\": glucides en g, \"protein\": protéines en g, " +
    "\"fat\": lipides en g}, les valeurs en nombres entiers."

@Composable
fun MealsTab(dao: AppDao, allDays: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are plain remember calls, so switching tabs drops MealsTab from the composition and
    // clears the name, calories and photo.
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("Collation") }
    var calories by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // The contract gives back a small Bitmap, or null when the camera is cancelled, and a null
    // result clears any earlier photo.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo = it }

    OutlinedTextField(name, { name = it }, label = { Text("Nom") }, singleLine = true)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Exactly one type is selected at a time, and it starts as Collation. It is kept after
        // saving, so the next meal uses the same type.
        listOf("Petit-déjeuner", "Déjeuner", "Dîner", "Collation").forEach { FilterChip(selected = type == it, onClick = { type = it }, label = { Text(it) }) }
    }
    OutlinedTextField(calories, { calories = it }, label = { Text("Calories") }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The insert runs in the background without being awaited, and the fields are cleared at
        // once. With a blank name the meal keeps Meal's default name, which AppTest's meals test
        // shows as "Repas".
        Button(onClick = {
            // Calories that are empty or not a whole number save nothing.
            val kcal = calories.trim().toIntOrNull() ?: return@Button
            val meal = Meal(date = System.currentTimeMillis(), analysisText = "", totalCalories = kcal, type = type)
                .let { if (name.isBlank()) it else it.copy(name = name.trim()) }
            scope.launch { dao.insertMeal(meal) }
            name = ""
            calories = ""
        }) { Text("Ajouter") }
        // TakePicturePreview takes no input, hence null. The label gains a check mark while a
        // photo is held.
        OutlinedButton(onClick = { takePhoto.launch(null) }) { Text(if (photo == null) "Photo" else "Photo ✓") }
        // The name and type are copied before the coroutine starts, so edits made while the
        // request is running don't change the saved meal.
        Button(onClick = {
            val image = photo
            if (image == null && name.isBlank()) return@Button context.toast("Prenez une photo ou saisissez un nom.")
            val mealName = name.trim()
            val mealType = type
            scope.launch {
                try {
                    // The photo is compressed to JPEG at quality 80. Without a photo, jpeg stays
                    // null and no image is sent.
                    val jpeg = image?.let { ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 80, out) } }
                    // NO_WRAP keeps the Base64 text on one line. An empty name is sent as null, so
                    // the reply has to name the meal.
                    val request = N8nMealRequest(jpeg?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) },
                        mealName.ifEmpty { null }, ANALYSIS_PROMPT)
                    // The key from BuildConfig goes with the request, and string() reads the whole
                    // reply body as text. AppTest shows a wrong key ending in the failure toast.
                    val text = ApiClient.n8nApi.analyzeMeal(BuildConfig.N8N_API_KEY, request).string()
                    // The figures come from the JSON object in the reply, from its first '{' to its last '}'.
                    val json = JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
                    // A reply with no '{' makes indexOf return -1 and the substring above throw,
                    // so nothing is saved. A typed name wins over the reply's name, and "Repas" is
                    // used if neither exists. A missing calories key throws, while missing macros
                    // become 0. The full reply is kept as analysisText.
                    dao.insertMeal(Meal(date = System.currentTimeMillis(), name = mealName.ifEmpty { json.optString("name", "Repas") },
                        analysisText = text, totalCalories = json.getInt("calories"), carbs = json.optInt("carbs"),
                        protein = json.optInt("protein"), fat = json.optInt("fat"), type = mealType))
                    // The photo and name are cleared only after the meal is saved, so after a
                    // failure the user can retry with the same inputs.
                    photo = null
                    name = ""
                } catch (e: Exception) {
                    // Any failure, whether network, HTTP or JSON, ends here with its message, and
                    // no row is written.
                    context.toast("Analyse impossible : ${e.message}")
                }
            }
        }) { Text("Analyser") }
    }
    rows(allDays, dao::getAllMeals, dao::getMealsForDay).forEach { meal ->
        Entry("${meal.name} (${meal.type}) : ${meal.totalCalories} kcal",
            "Glucides ${meal.carbs} g · Protéines ${meal.protein} g · Lipides ${meal.fat} g", meal.analysisText) {
            // deleteMeal matches on the id alone.
            scope.launch { dao.deleteMeal(meal) }
        }
    }
}

@Composable
fun GlycemiaTab(dao: AppDao, allDays: Boolean) {
    val scope = rememberCoroutineScope()
    var value by remember { mutableStateOf("") }
    var moment by remember { mutableStateOf("") }
    OutlinedTextField(value, { value = it }, label = { Text("Valeur") }, singleLine = true)
    OutlinedTextField(moment, { moment = it }, label = { Text("Moment (À jeun, Après repas…)") }, singleLine = true)
    // The moment may be left empty and is then shown as "1.4 · ". The value is saved with no range
    // check.
    Button(onClick = {
        // A comma is read as the decimal point; an empty or non-numeric value saves nothing.
        val reading = value.replace(',', '.').toDoubleOrNull() ?: return@Button
        val glycemia = Glycemia(date = System.currentTimeMillis(), value = reading, moment = moment.trim())
        scope.launch { dao.insertGlycemia(glycemia) }
        value = ""
        moment = ""
    }) { Text("Ajouter") }
    // The format is day/month then hours:minutes, shown as the row's second line.
    val time = SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE)
    rows(allDays, dao::getAllGlycemia, dao::getGlycemiaForDay).forEach { glycemia ->
        Entry("${glycemia.value} · ${glycemia.moment}", time.format(Date(glycemia.date))) {
            // The reading is deleted by its id.
            scope.launch { dao.deleteGlycemia(glycemia) }
        }
    }
}

@Composable
fun SportTab(dao: AppDao, allDays: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefs live in the "user_prefs" file, which AppTest and DataTest also read. remember avoids a
    // lookup on every recomposition.
    val prefs = remember { context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE) }
    val clientId = prefField(prefs, "strava_client_id", "Client ID")
    prefField(prefs, "strava_client_secret", "Client Secret")
    // A comma is read as the decimal point, so "72,5" gives 72.5. Blank or unreadable text falls
    // back to 70.0 kg.
    val weight = prefField(prefs, "weight_kg", "Poids (kg)", "70").replace(',', '.').toDoubleOrNull() ?: 70.0
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The client id is trimmed and encoded into the authorize link, and the redirect points
        // back into the app's own scheme.
        Button(onClick = {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/oauth/mobile/authorize?client_id=" +
                Uri.encode(clientId.trim()) + "&redirect_uri=coloricam://localhost&response_type=code" +
                "&approval_prompt=auto&scope=activity:read_all"))
            when {
                // A blank id is rejected before any browser check.
                clientId.isBlank() -> context.toast("Saisissez le Client ID Strava.")
                // If no installed app can handle the link, the user gets a toast instead of a
                // startActivity call that would throw.
                intent.resolveActivity(context.packageManager) == null -> context.toast("Aucun navigateur Web trouvé.")
                else -> context.startActivity(intent)
            }
        }) { Text("Connecter Strava") }
        Button(onClick = {
            scope.launch {
                // A null token stops the sync with a toast. AppTest shows an expired token being
                // refreshed here, and a removed token giving null.
                val token = ApiClient.getValidStravaToken(prefs) ?: return@launch context.toast("Connectez Strava")
                try {
                    // Each activity keeps its own id, so syncing again replaces rows instead of
                    // duplicating them.
                    dao.insertSports(ApiClient.stravaApi.getActivities("Bearer $token").map {
                        SportActivity(it.id, it.name, it.type, it.distance, it.movingTime, it.calories,
                            ApiClient.parseStravaDate(it.startDate))
                    })
                } catch (e: Exception) {
                    // Any error from the request or the insert shows this toast. Rows already
                    // stored stay as they are.
                    context.toast("Synchronisation impossible : ${e.message}")
                }
            }
        }) { Text("Synchroniser") }
    }
    // Distance in metres is divided by 1000 and shown with one decimal and a comma. Seconds are
    // divided by 60 with integer division, so 1799 s shows as 29 min. For example, 5000 m, 1800 s
    // and no calories at 70 kg gives "5,0 km · 30 min · 350 kcal".
    rows(allDays, dao::getAllSports, dao::getSportsForDay).forEach { sport ->
        Entry("${sport.name} (${sport.type})", String.format(Locale.FRANCE, "%.1f km · %d min · %d kcal",
            sport.distance / 1000, sport.movingTime / 60, ApiClient.estimateCaloriesFromDb(sport, weight)))
    }
}

/** A text field whose text is kept in prefs under key as it is typed. */
@Composable
fun prefField(prefs: SharedPreferences, key: String, label: String, default: String = ""): String {
    // Prefs are read once, when the field enters the composition. After that, the field's own
    // state holds the text.
    var text by remember { mutableStateOf(prefs.getString(key, default) ?: default) }
    OutlinedTextField(text, {
        text = it
        // The trimmed text is stored, while the field keeps the untrimmed text it returns, so
        // callers trim it themselves. apply writes in the background.
        prefs.edit().putString(key, it.trim()).apply()
    }, label = { Text(label) }, singleLine = true)
    return text
}

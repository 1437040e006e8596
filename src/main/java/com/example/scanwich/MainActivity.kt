/*
 * Receives Strava OAuth redirects and shows the app behind a simple login gate. onCreate builds
 * the DAO from the Room database, checks the launching intent, then sets the Compose content.
 * onNewIntent repeats the check for redirects that arrive while the activity already exists.
 * handleStravaCallback takes the authorization code from a matching redirect URI and, on an IO
 * coroutine, exchanges it for tokens using stored client credentials, saving them in the
 * "user_prefs" file. AuthWrapper reads that same file to choose between the main app and the
 * welcome screen, and writes or removes the auth_provider key on login and logout.
 */
package com.example.scanwich

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.scanwich.ui.theme.ScanwichTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so AuthWrapper always receives an initialized
     * instance; reading it earlier throws.
     */
    private lateinit var dao: AppDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val db = AppDatabase.getDatabase(this)
        dao = db.appDao()

        // Gestion du démarrage (si l'app est tuée)
        handleStravaCallback(intent)

        setContent {
            ScanwichTheme {
                AuthWrapper(dao)
            }
        }
    }

    // Gestion du retour de Strava (si l'app est ouverte)
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly because getIntent keeps returning the original one
        // unless setIntent is called.
        handleStravaCallback(intent)
    }

    // Fonction dédiée pour traiter le code
    private fun handleStravaCallback(incomingIntent: Intent) {
        val data: Uri? = incomingIntent.data

        // On vérifie si l'URL correspond à notre définition
        if (data != null && data.toString().startsWith("coloricam://localhost")) {

            // With no code parameter in the redirect, nothing is stored or requested.
            val code = data.getQueryParameter("code")

            if (code != null) {
                val prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

                // Identifiants Strava enregistrés par l'utilisateur
                val clientId = prefs.getString("strava_client_id", "") ?: ""
                val clientSecret = prefs.getString("strava_client_secret", "") ?: ""

                // Missing keys fall back to an empty string, so the exchange is skipped without
                // any message when either credential is absent.
                if (clientId.isNotEmpty() && clientSecret.isNotEmpty()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // If the network call or parsing fails, the error is only logged and
                            // any previously stored tokens stay as they were.
                            val response = ApiClient.stravaApi.exchangeToken(clientId, clientSecret, code)
                            prefs.edit().apply {
                                putString("strava_token", response.accessToken)
                                putString("strava_refresh_token", response.refreshToken)
                                putLong("strava_expires_at", response.expiresAt)
                                apply()
                            }
                        } catch (e: Exception) {
                            Log.e("StravaAuth", "Exchange failed: ${e.message}")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AuthWrapper(dao: AppDao) {
    val context = LocalContext.current

    // Accès aux préférences
    val sharedPrefs = remember { context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE) }

    // État d'authentification
    var isAuthenticated by remember {
        // Read once when AuthWrapper enters composition; later writes to the key from elsewhere
        // are not seen, so login and logout must go through the callbacks below.
        mutableStateOf(!sharedPrefs.getString("auth_provider", null).isNullOrEmpty())
    }

    if (isAuthenticated) {
        ScanwichApp(
            dao = dao,
            onLogout = {
                sharedPrefs.edit().remove("auth_provider").apply()
                isAuthenticated = false
            }
        )
    } else {
        // A successful login stores the provider name, and flipping the state swaps the screen on
        // the next recomposition.
        WelcomeScreen(
            onLoginSuccess = { provider ->
                sharedPrefs.edit().putString("auth_provider", provider).apply()
                isAuthenticated = true
            },
            onLaunchEmulatedLogin = { providerName ->

                // On ouvre la page de connexion dans le navigateur
                val encodedProvider = Uri.encode(providerName)

                val uri = Uri.parse("http://login.example:6969/oauth-login?provider=$encodedProvider")
                val loginIntent = Intent(Intent.ACTION_VIEW, uri)

                if (loginIntent.resolveActivity(context.packageManager) != null) {
                    // Reached only after resolveActivity has found a handler; otherwise
                    // startActivity would throw ActivityNotFoundException.
                    context.startActivity(loginIntent)
                } else {
                    // Si aucun navigateur n'est installé sur l'appareil
                    Toast.makeText(context, "Aucun navigateur Web trouvé.", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}

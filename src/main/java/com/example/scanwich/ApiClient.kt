/*
 * Builds two Retrofit clients, one for the Strava API and one for the n8n service, and offers
 * helpers for Strava data. Each client's base URL can be overridden by a system property.
 * getValidStravaToken reads the Strava credentials kept in SharedPreferences and refreshes them
 * when they have expired. parseStravaDate turns Strava's UTC timestamps into epoch milliseconds,
 * and estimateCaloriesFromDb supplies a calorie figure for stored activities that lack one.
 */
package com.example.scanwich

import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // --- Interceptor de Logging ---
    // Journalise les détails des requêtes/réponses HTTP
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BODY logs the headers and full bodies of each request and response that goes through
        // okHttpClient.
        level = HttpLoggingInterceptor.Level.BODY
    }

    // --- Client OkHttp avec Timeout et Logging ---
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(60, TimeUnit.SECONDS) // Temps d'attente pour la connexion
        .readTimeout(60, TimeUnit.SECONDS)    // Temps d'attente pour la réponse
        .writeTimeout(60, TimeUnit.SECONDS)   // Temps d'attente pour l'envoi
        .build()

    /**
     * This client is built without .client(okHttpClient), so Strava calls use Retrofit's default
     * OkHttpClient. They are therefore not logged and not held to the 60-second timeouts above.
     */
    private val retrofitStrava = Retrofit.Builder()
        .baseUrl(System.getProperty("strava.url") ?: "https://www.strava.com/api/v3/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val retrofitN8n = Retrofit.Builder()
        .baseUrl(System.getProperty("n8n.url") ?: "https://workflows.example/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Both service instances are created once, when the object is first accessed.
     */
    val stravaApi: StravaApi = retrofitStrava.create(StravaApi::class.java)
    val n8nApi: N8nApi = retrofitN8n.create(N8nApi::class.java)

    /**
     * Returns the stored access token, refreshing it first if it has expired. expires_at is
     * compared in epoch seconds, and a missing value defaults to 0, which always counts as
     * expired. If the token is expired but there is no refresh token or client id, the stale token
     * is returned unchanged. If the refresh call throws, the result is null and prefs are left
     * untouched.
     */
    suspend fun getValidStravaToken(prefs: SharedPreferences): String? {
        val accessToken = prefs.getString("strava_token", null) ?: return null
        val expiresAt = prefs.getLong("strava_expires_at", 0L)
        val refreshToken = prefs.getString("strava_refresh_token", null)
        val clientId = prefs.getString("strava_client_id", "") ?: ""
        val clientSecret = prefs.getString("strava_client_secret", "") ?: ""

        val currentTime = System.currentTimeMillis() / 1000

        // Si le token a expiré et qu'on a un refresh token, on tente de le rafraîchir
        if (currentTime >= expiresAt && refreshToken != null && clientId.isNotBlank()) {
            return try {
                val response = stravaApi.refreshToken(clientId, clientSecret, refreshToken)
                // All three keys are written in one edit so they stay consistent with each other.
                // apply() writes asynchronously, so the new token is returned before the write
                // reaches disk.
                prefs.edit().apply {
                    putString("strava_token", response.accessToken)
                    putString("strava_refresh_token", response.refreshToken)
                    putLong("strava_expires_at", response.expiresAt)
                }.apply()
                response.accessToken
            } catch (e: Exception) {
                null
            }
        }
        return accessToken
    }

    /**
     * The pattern expects a literal trailing Z and no fractional seconds. Any other shape fails to
     * parse and yields 0L, as does a null parse result. A new formatter is made on each call, so
     * no SimpleDateFormat instance is shared between threads.
     */
    fun parseStravaDate(dateStr: String): Long {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.parse(dateStr)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Uses the activity's stored calories when that value is positive, truncated to Int. Otherwise
     * it estimates calories from a MET factor chosen by the lowercased type, defaulting to 5.0 for
     * unknown types. movingTime is divided by 3600, so it is treated as seconds. Example: a run
     * with movingTime 1800 at 70 kg gives 10.0 × 70 × 0.5 = 350.
     */
    fun estimateCaloriesFromDb(activity: SportActivity, weightKg: Double): Int {
        val calories = activity.calories ?: 0.0f
        if (calories > 0f) return calories.toInt()

        // Facteurs MET (Metabolic Equivalent of Task) pour l'estimation
        val met = when (activity.type.lowercase()) {
            "ride" -> 8.0
            "hike" -> 6.0
            "run" -> 10.0
            "swim" -> 7.0
            "walk" -> 3.5
            "weighttraining" -> 5.0
            "workout" -> 4.5
            else -> 5.0
        }
        
        // Formule : Calories = MET * poids(kg) * temps(h)
        val timeHours = activity.movingTime.toDouble() / 3600.0
        // toInt truncates toward zero, so an estimate of 349.9 becomes 349.
        return (met * weightKg * timeHours).toInt()
    }
}

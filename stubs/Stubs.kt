// Brings up both stand-ins here and points ApiClient's settings (n8n.url, strava.url) at them: use Stubs first.
package com.example.scanwich

object Stubs {
    val STRAVA_CLIENT_ID = "4242"
    val STRAVA_CLIENT_SECRET = "secret-de-test"

    val n8n = N8nStub(BuildConfig.N8N_API_KEY)
    val strava = StravaStub(STRAVA_CLIENT_ID, STRAVA_CLIENT_SECRET)

    init {
        System.setProperty("n8n.url", n8n.server.url("/").toString())
        System.setProperty("strava.url", strava.server.url("/").toString())
    }
}

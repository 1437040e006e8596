// Stand-in for Strava's API (a server that can't be had here), on okhttp's MockWebServer: tokens for the codes it
// was given, refreshed, expiring; its activities only for a live access token that it issued.
package com.example.scanwich

import com.google.gson.Gson
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Consumes a one-time code or refresh token, with matching client id and secret, to issue new
 * tokens, and gives any unexpired issued token the whole activities list, ignoring page, per_page,
 * before and after, unlike Strava, which pages and filters.
 */
class StravaStub(private val clientId: String, private val clientSecret: String) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    /** The codes that the authorize page would hand back. */
    val codes = mutableSetOf<String>()

    val activities = mutableListOf<StravaActivity>()

    private val accessTokens = mutableMapOf<String, Long>() // token -> expires_at, epoch seconds
    private val refreshTokens = mutableSetOf<String>()

    @Synchronized
    fun issue(lifetime: Long = 6 * 3600): StravaTokenResponse {
        val tokens = StravaTokenResponse(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
            System.currentTimeMillis() / 1000 + lifetime)
        accessTokens[tokens.accessToken] = tokens.expiresAt
        refreshTokens += tokens.refreshToken
        return tokens
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
        "/oauth/token" -> {
            val form = "http://form/?${request.body.clone().readUtf8()}".toHttpUrl()
            val granted = form.queryParameter("client_id") == clientId &&
                form.queryParameter("client_secret") == clientSecret &&
                when (form.queryParameter("grant_type")) {
                    "authorization_code" -> codes.remove(form.queryParameter("code") ?: "")
                    "refresh_token" -> refreshTokens.remove(form.queryParameter("refresh_token") ?: "")
                    else -> false
                }
            if (granted) json(issue()) else MockResponse().setResponseCode(401)
        }
        "/athlete/activities" -> {
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
            val expiresAt = accessTokens[token] ?: 0
            if (System.currentTimeMillis() / 1000 < expiresAt) json(activities) else MockResponse().setResponseCode(401)
        }
        else -> MockResponse().setResponseCode(404)
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))
}

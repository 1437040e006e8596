/*
 * Declares the Retrofit calls to Strava: two form posts to the token endpoint and a GET of the
 * athlete's activities. One post exchanges an authorization code and the other a refresh token,
 * and both return a StravaTokenResponse. The GET is authorized by a Bearer header. Gson maps the
 * snake_case JSON names through @SerializedName, and fields without the annotation match by their
 * own name.
 */
package com.example.scanwich

import com.google.gson.annotations.SerializedName

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface StravaApi {
    /**
     * grant_type defaults to the value Strava expects for a code exchange, so callers pass only
     * the id, the secret and the code.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun exchangeToken(
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("code") code: String,
        @Field("grant_type") grantType: String = "authorization_code"
    ): StravaTokenResponse

    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun refreshToken(
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String = "refresh_token"
    ): StravaTokenResponse

    /**
     * The header must be the full "Bearer <token>" string, as SportTab builds it.
     */
    @GET("athlete/activities")
    suspend fun getActivities(@Header("Authorization") authorization: String): List<StravaActivity>
}

/** expiresAt: epoch seconds. */
data class StravaTokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_at") val expiresAt: Long
)

/** startDate: UTC, such as 2026-12-01T07:30:00Z. Strava leaves calories out of some activities. */
data class StravaActivity(
    val id: Long,
    val name: String,
    val type: String,
    val distance: Float,
    @SerializedName("moving_time") val movingTime: Int,
    val calories: Float?,
    @SerializedName("start_date") val startDate: String
)

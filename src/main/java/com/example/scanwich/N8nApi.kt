/*
 * Retrofit endpoint that posts an N8nMealRequest with an API key header and returns the raw,
 * unparsed response body.
 */
package com.example.scanwich

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface N8nApi {
    @POST("webhook/v1/gemini-proxy")
    suspend fun analyzeMeal(
        @Header("X-API-KEY") apiKey: String,
        @Body request: N8nMealRequest
    ): ResponseBody
}

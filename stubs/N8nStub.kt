// Stand-in for the n8n meal-analysis workflow (an AI model behind it, not rebuilt), on okhttp's MockWebServer:
// checks X-API-KEY and answers an analysis of the foods of its table found in the meal's name, a set plate
// for a photo alone, and no JSON object when it recognises nothing.
package com.example.scanwich

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class N8nStub(var apiKey: String) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    // One portion: kcal, carbs, protein, fat.
    private val foods = mapOf(
        "pomme" to intArrayOf(95, 25, 0, 0), "pain" to intArrayOf(200, 40, 7, 2),
        "poulet" to intArrayOf(250, 0, 30, 14), "riz" to intArrayOf(210, 45, 4, 1),
        "pâtes" to intArrayOf(350, 70, 12, 2), "salade" to intArrayOf(50, 6, 2, 2),
        "fromage" to intArrayOf(110, 0, 7, 9), "œuf" to intArrayOf(78, 1, 6, 5)
    )
    private val plate = intArrayOf(600, 70, 30, 20)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.requestUrl?.encodedPath != "/webhook/v1/gemini-proxy") {
            return MockResponse().setResponseCode(404)
        }
        if (request.getHeader("X-API-KEY") != apiKey) return MockResponse().setResponseCode(401)
        val meal = Gson().fromJson(request.body.clone().readUtf8(), N8nMealRequest::class.java)
        val name = meal.mealName.orEmpty().lowercase()
        val found = foods.filterKeys { it in name }.values.ifEmpty { listOfNotNull(plate.takeIf { meal.imageBase64 != null }) }
        if (found.isEmpty()) return MockResponse().setBody("Je ne reconnais pas ce repas.")
        val total = IntArray(4) { i -> found.sumOf { it[i] } }
        val analysis = mapOf("name" to (meal.mealName ?: "Assiette"), "calories" to total[0], "carbs" to total[1],
            "protein" to total[2], "fat" to total[3])
        return MockResponse().setBody("Voici l'analyse : ${Gson().toJson(analysis)}")
    }
}

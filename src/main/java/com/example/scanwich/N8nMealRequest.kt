/*
 * Request body for meal analysis; the image and meal name may be null.
 */
package com.example.scanwich

data class N8nMealRequest(
    val imageBase64: String?,
    val mealName: String?,
    val prompt: String
)

package com.example.scanwich

data class SportActivity(
    val id: Long,
    val name: String,
    val type: String,
    val distance: Float,
    val movingTime: Int,
    val calories: Float?,
    val date: Long
)

/*
 * Wraps content in MaterialTheme with the default light colour scheme, whatever the system theme
 * is.
 */
package com.example.scanwich.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun ScanwichTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}

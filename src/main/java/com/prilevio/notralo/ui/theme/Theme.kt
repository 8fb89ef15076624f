/*
 * Defines brand colors, builds a light Material 3 color scheme from them, and wraps composable
 * content in a MaterialTheme using that scheme.
 */
package com.prilevio.notralo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB, so the leading FF makes every brand color fully opaque.
 */
val NotraloNavy = Color(0xFF082E5C)
val NotraloNavyLight = Color(0xFF174F7D)
val NotraloOrange = Color(0xFFFFB000)
val NotraloBackground = Color(0xFFF5F7FA)
val NotraloText = Color(0xFF17202A)

/**
 * Color roles not set here keep the lightColorScheme defaults.
 */
private val NotraloColors = lightColorScheme(
    primary = NotraloNavy,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E9F7),
    secondary = NotraloOrange,
    onSecondary = Color(0xFF2A1B00),
    background = NotraloBackground,
    onBackground = NotraloText,
    surface = Color.White,
    onSurface = NotraloText,
    error = Color(0xFFB3261E)
)

@Composable
fun NotraloTheme(content: @Composable () -> Unit) {
    // The same light scheme is applied whatever the system dark-mode setting is.
    MaterialTheme(colorScheme = NotraloColors, content = content)
}

/*
 * Defines a dark color palette and wraps content in a Material 3 dark scheme built from it, so the
 * prototypes share one look.
 */
package com.gardeno.androidgames

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB with alpha FF, so every color is fully opaque.
 */
val Background = Color(0xFF0B0D10)
val Panel = Color(0xFF161A20)
val Line = Color(0xFF2A313B)
val Ink = Color(0xFFB9C2CE)
val Muted = Color(0xFF74808F)

// Palette shared across the prototypes.
val Player = Color(0xFF7CC4FF)
val Enemy = Color(0xFFE0736C)
val Lamp = Color(0xFFCBA44B)
val Peg = Color(0xFF7FBF9E)
val Blade = Color(0xFFD59A63)
val Drone = Color(0xFF9E8FE0)

@Composable
fun GamesTheme(content: @Composable () -> Unit) {
    // Any scheme role not passed here keeps darkColorScheme's default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Player,
            background = Background,
            surface = Panel,
            onBackground = Ink,
            onSurface = Ink,
        ),
        content = content,
    )
}

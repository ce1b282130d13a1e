/*
 * Wraps content in MaterialTheme with one light scheme; only primary, background and surface are
 * set, and the other colours keep the library defaults.
 */
package com.lanvitec.pricechecker.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    background = Color.White,
    surface = Color.White
)

@Composable
fun PriceCheckerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}

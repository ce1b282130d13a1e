package com.lanvitec.pricechecker.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The store logo at the top of the main screen, [size] dp high. Nothing is shown while the logo
 * is disabled or has no URI.
 */
@Composable
fun StoreLogoDisplay(isEnabled: Boolean, uri: String, size: Float) {
    // Returning early takes no space, so the content below moves up.
    if (!isEnabled || uri.isBlank()) return
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Fit keeps the aspect ratio within the fixed height.
        AsyncImage(
            model = uri,
            contentDescription = "Store Logo",
            contentScale = ContentScale.Fit,
            modifier = Modifier.height(size.dp)
        )
    }
}

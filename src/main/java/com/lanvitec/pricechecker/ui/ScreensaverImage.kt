/*
 * Shows any image source that Coil can load, fetched asynchronously and scaled with
 * ContentScale.Fit so the whole image fits the screen without cropping.
 */
package com.lanvitec.pricechecker.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter

@Composable
fun ScreensaverImage(imageSource: Any) {
    Image(
        painter = rememberAsyncImagePainter(imageSource),
        contentDescription = "Screensaver Image",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}

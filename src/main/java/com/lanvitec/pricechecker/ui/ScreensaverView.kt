/*
 * Shows a full-screen black screensaver that cycles through a list of media items, drawing images
 * with a crossfade through Coil and videos in a muted VideoView. A single index state picks the
 * current item. For images, a timed effect moves that index on; for videos, the player's
 * completion listener does. A tap anywhere calls the supplied callback, and isVideo decides which
 * rendering path an item takes.
 */
package com.lanvitec.pricechecker.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay

@Composable
fun ScreensaverView(
    images: List<Any>,
    durationSeconds: Int,
    onInteraction: () -> Unit
) {
    // The index can point past the end of the list, or the list can be empty; getOrNull then
    // yields null, which shows the placeholder text.
    var currentIndex by remember { mutableIntStateOf(0) }

    val currentItem = images.getOrNull(currentIndex)

    // Reset to first item when a non-empty source list arrives
    LaunchedEffect(images) {
        if (images.isNotEmpty()) {
            // Restarting at 0 keeps the index in range when a shorter list replaces a longer one.
            currentIndex = 0
        }
    }

    // Advance after duration for images
    LaunchedEffect(currentItem) {
        // Comparing with false also excludes null, so images.size is never zero in the modulo
        // below.
        if (currentItem?.isVideo() == false) {
            // The duration is converted to Long milliseconds, for example 5 seconds gives 5000 ms.
            delay(durationSeconds * 1000L)
            // The index wraps around: with 3 items, index 2 becomes (2 + 1) % 3 = 0.
            currentIndex = (currentIndex + 1) % images.size
        }
    }

    // Remembered so the clickable keeps one source across recompositions; indication null
    // suppresses the ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onInteraction
                ),
        contentAlignment = Alignment.Center
    ) {
        // ---- Nothing to show ----
        if (currentItem == null) {
            Text("No screensaver available", color = Color.White)
            return@Box
        }

        // ---- Render video ----
        if (currentItem.isVideo()) {
            val uri = when (currentItem) {
                is Uri -> currentItem
                is File -> Uri.fromFile(currentItem)
                else -> null
            }

            // Keyed by the video, so a video that follows another gets a VideoView of its own.
            if (uri != null) key(uri) {
                AndroidView(
                    factory = { context ->
                        VideoView(context).apply {
                            setVideoURI(uri)
                            setOnPreparedListener { player ->
                                player.isLooping = false
                                // Zero volume on both channels mutes the video.
                                player.setVolume(0f, 0f)
                                start()
                            }
                            setOnCompletionListener {
                                // A video has no timer, so the playlist moves on only when
                                // playback ends; a lone video stays current and plays again.
                                currentIndex = (currentIndex + 1) % images.size
                                // With one item the index stays (0 + 1) % 1 = 0, so the key is
                                // unchanged and the same view must be restarted by hand.
                                if (images.size == 1) start()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text("Unsupported video", color = Color.White)
            }
            return@Box
        }

        // ---- Render image ----
        Crossfade(
            targetState = currentItem,
            animationSpec = tween(durationMillis = 1500),
            label = "ScreensaverCrossfade",
            modifier = Modifier.fillMaxSize()
        ) { item ->
            AsyncImage(
                model = item,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
/**
 * Only Uri and File values can count as videos; the check is by lowercase extension, so "Clip.MOV"
 * also matches.
 */
fun Any.isVideo(): Boolean {
    val value = when (this) {
        is Uri -> toString().lowercase()
        is File -> name.lowercase()
        else -> return false
    }

    return value.endsWith(".mp4") ||
            value.endsWith(".webm") ||
            value.endsWith(".mov")
}

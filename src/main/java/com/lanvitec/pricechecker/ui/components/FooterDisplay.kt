package com.lanvitec.pricechecker.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvitec.pricechecker.R
import kotlinx.coroutines.delay
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Composable for the footer section of the application.
 * Displays the date/time, debug messages, the device's IP address and a settings logo.
 *
 * @param debugMessage The debug message to show next to the clock.
 * @param ipAddress The current device's IP address.
 * @param isInteractionEnabled Whether the interaction with the logo is enabled.
 * @param onLogoTapped Callback to execute when the footer logo is tapped.
 */
@Composable
fun FooterDisplay(
    debugMessage: String,
    ipAddress: String,
    isInteractionEnabled: Boolean,
    onLogoTapped: () -> Unit
) {
    // Date/Time State
    var currentDateTime by remember { mutableStateOf(LocalDateTime.now()) }
    // Remembered so the formatter is built once rather than on every one-second recomposition. The
    // pattern gives a two-digit year and a 24-hour clock, 17 characters wide.
    val dateTimeFormatter = remember { DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss") }

    // Clock effect for updating time
    LaunchedEffect(Unit) {
        // Runs once while the footer stays in composition. The loop has no exit; it stops only
        // when leaving composition cancels the effect at delay().
        while (true) {
            currentDateTime = LocalDateTime.now()
            // Each wait starts after the update, not on a wall-clock second boundary, so the shown
            // seconds can lag and now and then skip one.
            delay(1000) // Update every second
        }
    }

    // SpaceBetween pins the clock group to the left edge and the IP and logo group to the right
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        // Date/Time and Debug Message (Aligned Horizontally)
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Monospace keeps all 17 characters at a fixed width, so ticking seconds never shift
            // the debug message beside it.
            Text(
                text = currentDateTime.format(dateTimeFormatter),
                color = Color.Red,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = debugMessage, 
                color = MaterialTheme.colorScheme.onSurfaceVariant, 
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Device IP and Logo
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = ipAddress,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
            )
            // indication = null removes the tap ripple. When isInteractionEnabled is false, taps
            // are ignored and onLogoTapped is never called.
            Image(
                painter = painterResource(R.drawable.settings_placeholder),
                contentDescription = "Settings Logo",
                modifier = Modifier
                    .height(35.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = isInteractionEnabled,
                        onClick = onLogoTapped
                    ),
                contentScale = ContentScale.Fit
            )
        }
    }
}

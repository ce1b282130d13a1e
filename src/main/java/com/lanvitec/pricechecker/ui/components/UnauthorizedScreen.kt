/*
 * Draws a centred column with the title in the error colour, the message and the device ID. Only
 * when an activation callback is given does it add a key field, an Activate button and a feedback
 * line. The typed key and the last feedback live in composition state. Pressing Activate sets the
 * feedback either from the blank check or from the callback's answer.
 */
package com.lanvitec.pricechecker.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Full-screen notice shown when the device or its scanner is not allowed. With
 * [onLicenseActivated] it also takes a license key; the callback tells whether the key was
 * accepted, and a refused key is reported on the screen.
 */
@Composable
fun UnauthorizedScreen(
    title: String,
    message: String,
    deviceId: String,
    onLicenseActivated: ((String) -> Boolean)? = null
) {
    // remember keeps the text across recompositions but not across a configuration change.
    var licenseKey by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.error)
        Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Text("Device ID: $deviceId", style = MaterialTheme.typography.titleMedium)

        if (onLicenseActivated != null) {
            OutlinedTextField(
                value = licenseKey,
                onValueChange = { licenseKey = it },
                label = { Text("License Key") },
                singleLine = true
            )
            // A blank key never reaches the callback; otherwise the callback runs inside the
            // click, and its Boolean picks the message.
            Button(onClick = {
                feedback = when {
                    licenseKey.isBlank() -> "Please enter a license key."
                    onLicenseActivated(licenseKey) -> "License activated."
                    else -> "Invalid license key."
                }
            }) {
                Text("Activate")
            }
            // Null until the first click; the success text is also shown in the error colour.
            feedback?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

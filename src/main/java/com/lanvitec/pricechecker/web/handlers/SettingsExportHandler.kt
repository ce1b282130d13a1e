/*
 * Serializes the current settings snapshot to indented JSON and sends it as a download. The body
 * is built in memory from the encoded bytes, and any encoding failure becomes an error response
 * instead of a partial file.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.json.Json

/**
 * Handler for exporting all settings as a JSON file.
 */
class SettingsExportHandler(context: Context) : BaseHandler(context) {
    /**
     * Only prettyPrint affects encoding here; the lenient, unknown-key and coercion options apply
     * only when decoding.
     */
    private val jsonParser = Json {
        isLenient = true
        ignoreUnknownKeys = true
        prettyPrint = true
        coerceInputValues = true
    }

    override fun handleGet(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        LogManager.info("WebServer", "Exporting settings to JSON.")
        return try {
            val currentSettings = SettingsManager.settings.value
            val jsonString = jsonParser.encodeToString(AppSettings.serializer(), currentSettings)
            // The byte array's size, not the string's length, is passed as the response length, so
            // multi-byte characters still give a correct Content-Length.
            val jsonBytes = jsonString.toByteArray()

            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", jsonBytes.inputStream(), jsonBytes.size.toLong()).apply {
                // The attachment disposition makes browsers save the response as a file with this
                // name instead of displaying it.
                addHeader("Content-Disposition", "attachment; filename=\"price_checker_settings.json\"")
            }
        } catch (e: Exception) {
            LogManager.error("Export", "Failed to create settings export file: ${e.message}")
            errorResponse("Could not generate settings file. Error: ${e.message}")
        }
    }
}

/*
 * Reads an uploaded JSON file from the "settings_file" form field, decodes it into a complete
 * settings object and replaces the stored settings with it. Checks run in order: the field is
 * present, the temporary file exists, then the file is decoded; each failure stops the request
 * with an error response. Decoding happens before the update, so a file that fails to decode
 * leaves the current settings unchanged.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import fi.iki.elonen.NanoHTTPD
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Handler for importing settings from a JSON file.
 */
class SettingsImportHandler(context: Context) : BaseHandler(context) {
    /**
     * ignoreUnknownKeys lets files with extra fields decode, coerceInputValues substitutes
     * defaults for nulls or unknown enum values where a property has a default, and isLenient
     * accepts looser JSON syntax.
     */
    private val jsonParser = Json {
        isLenient = true
        ignoreUnknownKeys = true
        prettyPrint = true
        coerceInputValues = true
    }

    override fun handlePost(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        LogManager.info("WebServer", "Importing settings from file...")
        val files = HashMap<String, String>()
        session.parseBody(files)

        val tempFilePath = files["settings_file"]
        if (tempFilePath == null) {
            return errorResponse("No settings file uploaded.")
        }

        val tempFile = File(tempFilePath)
        if (!tempFile.exists()) {
            return errorResponse("Uploaded file not found.")
        }

        return try {
            val jsonString = tempFile.readText()
            val importedSettings = jsonParser.decodeFromString(AppSettings.serializer(), jsonString)

            // Update the settings manager
            SettingsManager.updateSettings { importedSettings }
            LogManager.info("WebServer", "Settings successfully imported.")
            // The message warns that some parts of the app may not pick up the new values until it
            // restarts.
            successResponse("Settings imported successfully. Restart the app for all changes to take effect.")
        } catch (e: Exception) {
            LogManager.error("WebServer", "Failed to import settings file: ${e.message}")
            errorResponse("Invalid or corrupt settings file. Error: ${e.message}")
        }
    }
}

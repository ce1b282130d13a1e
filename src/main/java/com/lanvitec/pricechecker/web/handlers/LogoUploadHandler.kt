/*
 * Accepts a multipart upload in the "logo" field, copies the temporary file NanoHTTPD wrote into
 * the app's files directory, and points the main logo setting at the copy. The request passes
 * three checks in order: the field is present, the temporary file exists, and the file name
 * resolves inside the files directory. The file is copied before the settings are changed, so a
 * failed copy leaves the stored logo settings as they were.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import fi.iki.elonen.NanoHTTPD
import java.io.File

/**
 * Handler for uploading the main logo image.
 */
class LogoUploadHandler(context: Context) : BaseHandler(context) {
    override fun handlePost(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val files = HashMap<String, String>()
        // parseBody fills this map with form field name to temporary file path, and puts each
        // upload's original file name into session.parameters under the same field name.
        session.parseBody(files)

        val tempFilePath = files["logo"]
        if (tempFilePath == null) {
            return errorResponse("No file content for 'logo' found.")
        }

        val tempFile = File(tempFilePath)
        if (!tempFile.exists()) {
            return errorResponse("Uploaded file temporary path not found.")
        }

        // If the client sent no file name, a fixed default name is used, so repeated unnamed
        // uploads overwrite the same file.
        val originalFileName = session.parameters["logo"]?.firstOrNull() ?: "logo_uploaded.png"
        val destinationFile = resolveInside(context.filesDir, originalFileName)
            ?: return errorResponse("Invalid file name for 'logo'.")

        return try {
            tempFile.copyTo(destinationFile, overwrite = true)
            // Only the logo's enabled flag and uri change; every other settings section is carried
            // over unchanged through the nested copy calls.
            SettingsManager.updateSettings { settings ->
                settings.copy(
                    logoAndScreensaver = settings.logoAndScreensaver.copy(
                        logo = settings.logoAndScreensaver.logo.copy(
                            enabled = true,
                            uri = destinationFile.toURI().toString()
                        )
                    )
                )
            }
            LogManager.info("WebServer", "Uploaded main logo: $originalFileName")
            redirectToHome()
        } catch (e: Exception) {
            LogManager.error("WebServer", "Failed to upload logo: ${e.message}")
            errorResponse("Failed to upload logo: ${e.message}")
        }
    }

    /**
     * Canonicalizing resolves "..", "." and symlinks before comparing; "../x" ends up outside base
     * and "." resolves to base itself, and both return null because the target must start with
     * base plus a separator, so it lies strictly below it.
     */
    private fun resolveInside(baseDir: File, name: String): File? {
        val base = baseDir.canonicalFile
        val target = File(base, name).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }
}

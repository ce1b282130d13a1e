/*
 * Accepts any number of multipart file fields and copies each upload into the screensaver
 * directory under its original file name. Each field is handled on its own: a missing name, a
 * missing temporary file, a name that resolves outside the directory or a failed copy only skips
 * that file and adds to the failure count. The counts are logged and the client is always
 * redirected home, whatever the individual results.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.utils.FileUtils
import fi.iki.elonen.NanoHTTPD
import java.io.File

/**
 * Handler for uploading screensaver images
 */
class ScreensaverUploadHandler(context: Context) : BaseHandler(context) {

    override fun handlePost(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // Let NanoHTTPD handle the multipart form data.
        // It writes uploaded files to temporary locations.
        val files = HashMap<String, String>()
        session.parseBody(files)

        // An empty map means the request carried no file fields at all, which is the only case
        // reported back to the client as an error.
        if (files.isEmpty()) {
            return errorResponse("No file data received by server.")
        }

        val screensaverDir = FileUtils.getScreensaverDirectory(context)
        var successCount = 0
        var failureCount = 0

        for ((fieldName, tempFilePathString) in files) {
            val tempFile = File(tempFilePathString)
            // NanoHTTPD stores the original file name under the same field name, so any field
            // without one is treated as a failure.
            val originalFileName = session.parameters[fieldName]?.firstOrNull()

            if (originalFileName == null || !tempFile.exists()) {
                LogManager.error("WebServer", "Skipping file. Original filename not found or source file does not exist.")
                failureCount++
                continue
            }

            // The same containment check as for the logo: the name must canonicalize to a path
            // strictly below the screensaver directory, so names like "../x" are rejected.
            val destinationFile = resolveInside(screensaverDir, originalFileName)
            if (destinationFile == null) {
                LogManager.error("WebServer", "Skipping file. Invalid file name '$originalFileName'.")
                failureCount++
                continue
            }

            try {
                // Copy the temp file to our permanent directory.
                tempFile.copyTo(destinationFile, overwrite = true)
                LogManager.info("WebServer", "SUCCESS: Copied '$originalFileName' to screensaver directory.")
                successCount++
            } catch (e: Exception) {
                LogManager.error("WebServer", "FAILURE: Could not copy file '$originalFileName'. Error: ${e.message}")
                failureCount++
            }
        }

        LogManager.info("WebServer", "Screensaver upload complete: $successCount success, $failureCount failures")
        // Individual failures appear only in the log; the response does not report them.
        return redirectToHome()
    }

    private fun resolveInside(baseDir: File, name: String): File? {
        val base = baseDir.canonicalFile
        val target = File(base, name).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }
}

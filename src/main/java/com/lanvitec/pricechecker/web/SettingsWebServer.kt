/*
 * Every request first passes the Basic-auth check in serve. Four fixed paths are then matched
 * before the handler map, so those paths never reach a handler. Any other path picks a handler by
 * exact URI and calls it by method, and only GET and POST are allowed. Any exception from a route
 * or a handler becomes a 500 with its message plus a log line. The log page blocks its request
 * thread on the log query and fills a raw HTML template.
 */
package com.lanvitec.pricechecker.web

import android.content.Context
import android.content.Intent
import android.text.Html
import com.lanvitec.pricechecker.R
import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.utils.FileUtils
import com.lanvitec.pricechecker.web.handlers.BaseHandler
import com.lanvitec.pricechecker.web.handlers.LogoUploadHandler
import com.lanvitec.pricechecker.web.handlers.ScreensaverUploadHandler
import com.lanvitec.pricechecker.web.handlers.SettingsExportHandler
import com.lanvitec.pricechecker.web.handlers.SettingsImportHandler
import com.lanvitec.pricechecker.web.handlers.SettingsPageHandler
import com.lanvitec.pricechecker.web.handlers.SettingsUpdateHandler
import com.lanvitec.pricechecker.web.handlers.TestHandler
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * The staff settings web interface, behind HTTP Basic authentication with the web login from
 * AppDefaults. Each path is served by its handler; the routes that no handler covers (image
 * delete, logs, restart and close) are answered here.
 */
class SettingsWebServer(private val context: Context, port: Int) : NanoHTTPD(port) {

    /**
     * Keys are exact URIs with no prefix matching, so "/save/" gets 404.
     */
    private val handlers: Map<String, BaseHandler> = mapOf(
        "/" to SettingsPageHandler(context),
        "/save" to SettingsUpdateHandler(context),
        "/upload_logo" to LogoUploadHandler(context),
        "/upload_screensaver" to ScreensaverUploadHandler(context),
        "/export" to SettingsExportHandler(context),
        "/import" to SettingsImportHandler(context),
        "/test" to TestHandler(context)
    )

    /**
     * Built once from the fixed credentials; serve compares the header with it as a whole string.
     */
    private val authorization = "Basic " +
        Base64.getEncoder().encodeToString("${AppDefaults.WEB_USERNAME}:${AppDefaults.WEB_PASSWORD}".toByteArray())

    override fun serve(session: IHTTPSession): Response {
        // Any other value, including a missing header, a different scheme or other credentials,
        // gets 401 with a WWW-Authenticate challenge, so the browser shows its login prompt.
        if (session.headers["authorization"] != authorization) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Login required").apply {
                addHeader("WWW-Authenticate", "Basic realm=\"Price Checker\", charset=\"UTF-8\"")
            }
        }
        return try {
            when (session.uri) {
                "/delete_image" -> deleteImage(session)
                "/logs" -> logsPage()
                "/restart" -> appControl(session, AppDefaults.ACTION_RESTART_APP, "Restarting the app...")
                "/close" -> appControl(session, AppDefaults.ACTION_CLOSE_APP, "Closing the app...")
                else -> {
                    // An unknown path returns 404 straight from serve.
                    val handler = handlers[session.uri] ?: return notFound()
                    when (session.method) {
                        Method.GET -> handler.handleGet(session)
                        Method.POST -> handler.handlePost(session)
                        else -> newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed")
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures from the handlers and from the routes here, so the client always
            // gets an answer.
            LogManager.error("WebServer", "Error serving ${session.uri}: ${e.message}")
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Server error: ${e.message}")
        }
    }

    private fun notFound() = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")

    /** Deletes one file of the screensaver folder; a name that leads outside it is refused. */
    private fun deleteImage(session: IHTTPSession): Response {
        val name = session.parameters["filename"]?.firstOrNull()
            ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing filename")
        val dir = FileUtils.getScreensaverDirectory(context).canonicalFile
        // Canonical forms resolve ".." and links. For "../x.png" the parent lies above dir, and
        // for "a/b.png" it is dir/a, so both are refused.
        val file = File(dir, name).canonicalFile
        if (file.parentFile != dir || !file.isFile) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Invalid filename")
        }
        // The log records delete()'s Boolean result, and the redirect follows even when it was
        // false.
        LogManager.info("WebServer", "Deleted screensaver image $name: ${file.delete()}")
        return newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_PLAINTEXT, "").apply {
            addHeader("Location", "/")
        }
    }

    private fun logsPage(): Response {
        // Made per call because SimpleDateFormat is not thread-safe, and requests may run on
        // different threads.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // runBlocking holds this request thread until the log query returns. Tag and message are
        // escaped because they may hold any text, while the level is an enum name.
        val rows = runBlocking { LogManager.getLogs() }.joinToString("\n") {
            "<tr><td>${format.format(Date(it.timestamp))}</td><td>${it.level}</td>" +
                "<td>${Html.escapeHtml(it.tag)}</td><td>${Html.escapeHtml(it.message)}</td></tr>"
        }
        val template = context.resources.openRawResource(R.raw.log_page).bufferedReader().use { it.readText() }
        // If the template lacks the placeholder, the page comes back without rows.
        return newFixedLengthResponse(Response.Status.OK, "text/html", template.replace("{{LOG_ROWS}}", rows))
    }

    /** The broadcast goes to this app's own package, where MainActivity's receiver takes it. */
    private fun appControl(session: IHTTPSession, action: String, message: String): Response {
        // Only POST, so a plain GET such as a followed link does not restart or close the app.
        if (session.method != Method.POST) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed")
        }
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
        return newFixedLengthResponse(Response.Status.OK, "text/html",
            "<html><body><p>$message</p><a href=\"/\">Back to settings</a></body></html>")
    }
}

/*
 * Base for the web handlers. Subclasses override handleGet or handlePost, and the helpers build
 * the shared replies: an HTML page with 400 for errors or 200 for success, or a 303 back to the
 * settings page.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import android.text.Html
import fi.iki.elonen.NanoHTTPD

/**
 * Common base of the web handlers. A method a handler does not serve answers 405.
 */
abstract class BaseHandler(protected val context: Context) {
    /**
     * Defaults to 405, so a handler overrides only the methods it serves.
     */
    open fun handleGet(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response = notAllowed()

    open fun handlePost(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response = notAllowed()

    private fun notAllowed() =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed")

    protected fun errorResponse(message: String): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/html", page("Error", message))

    protected fun successResponse(message: String): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", page("Success", message))

    /** Sends the browser back to the settings page. */
    protected fun redirectToHome(): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.REDIRECT_SEE_OTHER, "text/plain", "").apply {
            addHeader("Location", "/")
        }

    /**
     * Only the message is escaped; the title goes in as given, and both callers pass a fixed word.
     */
    private fun page(title: String, message: String) =
        "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h2>$title</h2>" +
            "<p>${Html.escapeHtml(message)}</p><a href=\"/\">Back to settings</a></body></html>"
}

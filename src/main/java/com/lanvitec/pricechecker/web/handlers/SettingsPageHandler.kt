/*
 * Builds the settings web page from a raw HTML resource. The template is filled from the current
 * settings snapshot, and then the screensaver image list is inserted in place of its placeholder.
 * Any failure while reading or processing becomes an error page.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import com.lanvitec.pricechecker.R
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.web.TemplateProcessor
import fi.iki.elonen.NanoHTTPD

/**
 * Handler for the main settings page.
 */
class SettingsPageHandler(context: Context) : BaseHandler(context) {
    override fun handleGet(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        return try {
            val htmlTemplate = context.resources.openRawResource(R.raw.settings_page)
                .bufferedReader().use { it.readText() }

            val currentSettings = SettingsManager.settings.value
            // The screensaver placeholder is replaced after the settings processing, so it must
            // still be present in the output of processSettingsTemplate for the list to appear.
            var html = TemplateProcessor.processSettingsTemplate(htmlTemplate, currentSettings)
            html = html.replace("{{SCREENSAVER_IMAGES}}", TemplateProcessor.generateScreensaverImageListHtml(context))

            // The String overload of newFixedLengthResponse encodes the HTML and works out the
            // byte length itself.
            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", html)
        } catch (e: Exception) {
            errorResponse("Could not load settings page: ${e.message}")
        }
    }
}

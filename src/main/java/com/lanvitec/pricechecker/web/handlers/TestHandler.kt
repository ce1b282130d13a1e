/*
 * Serves a test page. GET requests forward the barcode, l1, l2, req and res query values to
 * TestEndpoint.getFormPage, and POST requests are handed whole to TestEndpoint.handlePost.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import com.lanvitec.pricechecker.web.TestEndpoint
import fi.iki.elonen.NanoHTTPD

class TestHandler(context: Context) : BaseHandler(context) {
    override fun handleGet(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // Only the first value of each parameter is passed, and a missing parameter becomes null.
        val barcode = session.parameters["barcode"]?.firstOrNull()
        val l1 = session.parameters["l1"]?.firstOrNull()
        val l2 = session.parameters["l2"]?.firstOrNull()
        val req = session.parameters["req"]?.firstOrNull()
        val res = session.parameters["res"]?.firstOrNull()
        return TestEndpoint.getFormPage(context, barcode, l1, l2, req, res)
    }

    override fun handlePost(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        return TestEndpoint.handlePost(context, session)
    }
}

/*
 * Stand-in for the iQom Retail Studio price server: answers GET /?barcode=... from a product table
 * with the HTML pages that IqomRetailStudioManager reads (product with unit and final price,
 * loyalty card, gift card, unknown item).
 * Run alone: IqomRetailStudioServerKt <port> <product table file> (see ProductTable.kt).
 */
package com.lanvitec.pricechecker.stubs

import fi.iki.elonen.NanoHTTPD

class IqomRetailStudioServer(port: Int, private val items: Map<String, StubItem>) : NanoHTTPD("127.0.0.1", port) {
    /** Barcodes asked for, in order. */
    val requests = mutableListOf<String>()

    override fun serve(session: IHTTPSession): Response {
        val barcode = session.parameters["barcode"]?.firstOrNull()
            ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "barcode missing")
        synchronized(requests) { requests.add(barcode) }
        val item = items[barcode]
        val body = when {
            item == null -> "ΑΓΝΩΣΤΗ ΚΑΡΤΑ Ή ΕΙΔΟΣ"
            item.loyaltyPoints != null -> "Κάρτα πελάτη<br/>\nΠόντοι: ${item.loyaltyPoints}<br/>"
            item.gift != null -> "Δωροκάρτα ${item.gift[0]}<br/>\nΥπόλοιπο: ${item.gift[1]}<br/>\n" +
                "Status: ${item.gift[2]}<br/>\nΗμερομηνία Λήξης: ${item.gift[3]}<br/>"
            else -> "${item.name}<br/>\nΤιμή Μονάδος: ${amount(item.initialPrice ?: item.price)}<br/>\n" +
                "Τιμή: ${amount(item.price)}<br/>"
        }
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
            "<HTML><HEAD><TITLE>Price</TITLE></HEAD>\n<BODY>$body\n</BODY></HTML>")
    }

    /** Comma decimals without thousands separators, e.g. "1234,50". */
    private fun amount(value: java.math.BigDecimal) = value.setScale(2).toPlainString().replace('.', ',')
}

fun main(args: Array<String>) {
    val server = IqomRetailStudioServer(args[0].toInt(), loadProductTable(args[1]))
    server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("iQom Retail Studio stand-in on http://127.0.0.1:${server.listeningPort}/")
}

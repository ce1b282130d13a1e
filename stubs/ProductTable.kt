/*
 * Product table shared by the back-end stand-ins (stubs/): what the shop's system would hold.
 * One item per line, fields separated by ';':
 *   barcode;name;price[;initialPrice[;discount]]   a product: initialPrice before discount, and the
 *                                            discount percentage the system states, if it states one
 *   barcode;LOYALTY;points                   a loyalty card (iQom Retail Studio only)
 *   barcode;GIFT;id;balance;status;expiry    a gift card, expiry dd-MM-yyyy (iQom Retail Studio only)
 * Prices are plain decimals such as 1234.50.
 */
package com.lanvitec.pricechecker.stubs

import java.io.File
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

data class StubItem(
    val barcode: String,
    val name: String,
    val price: BigDecimal = BigDecimal.ZERO,
    val initialPrice: BigDecimal? = null,
    val discount: String? = null,
    val loyaltyPoints: Int? = null,
    val gift: List<String>? = null
)

fun parseProductTable(text: String): Map<String, StubItem> = text.lines()
    .map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("#") }
    .map { line ->
        val f = line.split(';').map { it.trim() }
        when (f[1]) {
            "LOYALTY" -> StubItem(f[0], f[1], loyaltyPoints = f[2].toInt())
            "GIFT" -> StubItem(f[0], f[1], gift = f.subList(2, 6))
            else -> StubItem(f[0], f[1], BigDecimal(f[2]), f.getOrNull(3)?.let { BigDecimal(it) }, f.getOrNull(4))
        }
    }
    .associateBy { it.barcode }

fun loadProductTable(path: String): Map<String, StubItem> = parseProductTable(File(path).readText())

/** "1234.5" -> "1.234,50", the Greek amount format the POS systems print. */
fun greekAmount(value: BigDecimal): String =
    DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.GERMANY)).format(value)

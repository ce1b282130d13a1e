/*
 * Fetches a barcode's details from an HTTP service at a configured host and port and turns the
 * returned HTML into a ProductInfo. getProductInfo builds the request from the current settings,
 * runs it on the IO dispatcher and passes any 200 body to parseResponse. parseResponse checks the
 * not-found, loyalty-card and gift-card markers in that order before reading a product name and
 * prices. Request errors come back as Result.failure, while a page it cannot read comes back as a
 * successful ProductInfo with a placeholder description.
 */
package com.lanvitec.pricechecker.network

import android.util.Log
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IqomRetailStudioManager {

    /**
     * Each pattern captures its value in group 1. The price patterns accept dots or commas, which
     * normalizeDecimalString then turns into dots. The final-price pattern needs its colon right
     * after its word, so it does not match the unit-price label, which has another word before the
     * colon.
     */
    private val initialPriceRegex = Regex("Τιμή Μονάδος:\\s*([\\d.,]+)")
    private val discountValueRegex = Regex("Έκπτωση:\\s*([\\d.,]+)")
    private val finalPriceRegex = Regex("Τιμή:\\s*([\\d.,]+)")
    private val loyaltyPointsRegex = Regex("Πόντοι:\\s*(\\d+)")
    private val giftCardIdRegex = Regex("Δωροκάρτα\\s+(\\d+)")
    private val giftCardBalanceRegex = Regex("Υπόλοιπο:\\s*([^\\s<]+)")
    private val giftCardStatusRegex = Regex("Status:\\s*([^<\\s]+(?:\\s+[^<\\s]+)*)")
    private val giftCardExpiryRegex = Regex("Ημερομηνία Λήξης:\\s*(\\d{2}-\\d{2}-\\d{4})")

    /**
     * Replaces commas only, so "2,50" becomes "2.50" before it is passed to BigDecimal.
     */
    private fun normalizeDecimalString(value: String): String {
        return value.replace(',', '.')
    }

    /**
     * Settings are read again on every call, so a changed host, port or timeout applies to the
     * next lookup. Any exception is caught below and returned as a failure, including a number
     * that BigDecimal cannot parse inside parseResponse.
     */
    suspend fun getProductInfo(barcode: String): Result<ProductInfo> = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        var connection: HttpURLConnection? = null

        try {
            val settings = SettingsManager.settings.value.connection.iqomRetailStudio
            // The barcode is URL-encoded so that spaces or '&' cannot break the query string.
            val urlString = "http://${settings.ip}:${settings.port}/?barcode=${URLEncoder.encode(barcode, "UTF-8")}"
            
            LogManager.info("IqomRetailStudio", "Making GET request to: $urlString")
            Log.d("IqomRetailStudioManager", "Making GET request to: $urlString")
            
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = SettingsManager.settings.value.timingsAndAdvanced.timings.httpTimeoutMs
            connection.readTimeout = SettingsManager.settings.value.timingsAndAdvanced.timings.httpTimeoutMs
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")

            val responseCode = connection.responseCode
            // Only a 200 response is parsed. Any other code becomes a failure with the message
            // "HTTP Error" followed by the code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseHtml = reader.readText()
                reader.close()
                
                LogManager.debug("IqomRetailStudio", "Raw Response: $responseHtml")
                Log.d("IqomRetailStudioManager", "Response HTML: $responseHtml")

                val productInfo = parseResponse(responseHtml)
                return@withContext Result.success(productInfo)
            } else {
                val errorMsg = "HTTP Error: $responseCode"
                LogManager.error("IqomRetailStudio", errorMsg)
                Log.e("IqomRetailStudioManager", errorMsg)
                return@withContext Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            val errorMsg = "Exception during HTTP request: ${e.message}"
            LogManager.error("IqomRetailStudio", errorMsg)
            Log.e("IqomRetailStudioManager", errorMsg, e)
            return@withContext Result.failure(e)
        } finally {
            // Runs after success, failure and exception alike, so every call releases its
            // connection and logs its elapsed time.
            connection?.disconnect()
            val endTime = System.currentTimeMillis()
            LogManager.info("IqomRetailStudio", "Response Time: ${endTime - startTime} ms")
        }
    }

    private fun parseResponse(responseHtml: String): ProductInfo {
        // Checked first, so a not-found page never reaches the card or product parsing.
        if (responseHtml.contains("ΑΓΝΩΣΤΗ ΚΑΡΤΑ Ή ΕΙΔΟΣ", ignoreCase = true)) {
            return ProductInfo(description = "Product Not Found")
        }

        // Check if it's a loyalty card response
        if (responseHtml.contains("Κάρτα πελάτη", ignoreCase = true)) {
            val pointsMatch = loyaltyPointsRegex.find(responseHtml)
            val pointsStr = pointsMatch?.groups?.get(1)?.value
            // A missing or non-numeric points value counts as 0 and does not cause a failure.
            val points = pointsStr?.toIntOrNull() ?: 0
            
            LogManager.debug("IqomRetailStudio", "Parsed Loyalty Card: Points = $points")
            return ProductInfo(isLoyaltyCard = true, loyaltyPoints = points)
        }

        // Check if it's a gift card response
        if (responseHtml.contains("Δωροκάρτα", ignoreCase = true)) {
            // Any of these fields may be null if its label is absent, and the result is still
            // marked as a gift card.
            val id = giftCardIdRegex.find(responseHtml)?.groups?.get(1)?.value
            val balance = giftCardBalanceRegex.find(responseHtml)?.groups?.get(1)?.value?.trim()
            val status = giftCardStatusRegex.find(responseHtml)?.groups?.get(1)?.value?.trim()
            val expiryRaw: String? = giftCardExpiryRegex.find(responseHtml)?.groups?.get(1)?.value
            // Shorten the year to its last two digits (dd-MM-yy)
            val expiryDateNormalized: String? = expiryRaw?.let { raw ->
                if (Regex("(\\d{2})-(\\d{2})-(\\d{4})").matches(raw)) {
                    // The full match has already confirmed the two-two-four digit shape, so the
                    // split yields three parts. For example, 12-34-5678 becomes 12-34-78.
                    val parts = raw.split("-")
                    val day = parts[0]
                    val month = parts[1]
                    val yearLastTwo = parts[2].takeLast(2)
                    "$day-$month-$yearLastTwo"
                } else {
                    raw
                }
            }

            LogManager.debug("IqomRetailStudio", "Parsed Gift Card: ID=$id, Balance=$balance, Status=$status, Expiry=$expiryDateNormalized")
            return ProductInfo(isGiftCard = true, giftCardId = id, giftCardBalance = balance, giftCardStatus = status, giftCardExpiryDate = expiryDateNormalized)
        }

        // The product name is the first non-empty text after <BODY> and before <br/>
        val lines = responseHtml.lines().map { 
            it.substringAfter("<BODY>", "").trim().substringBefore("<br/>").trim() 
        }
        val productName = lines.firstOrNull { it.isNotEmpty() }

        val initialPriceStr = initialPriceRegex.find(responseHtml)?.groups?.get(1)?.value
        val finalPriceStr = finalPriceRegex.find(responseHtml)?.groups?.get(1)?.value

        // Both a name and a final price are required; the unit price is optional and defaults to
        // the final price, which gives a discount of 0.
        if (productName != null && finalPriceStr != null) {
            val finalPrice = BigDecimal(normalizeDecimalString(finalPriceStr))
            val initialPrice = if (initialPriceStr != null) {
                BigDecimal(normalizeDecimalString(initialPriceStr))
            } else {
                finalPrice
            }

            // The drop is divided by the initial price to four decimal places and then scaled to a
            // percentage. Initial 10.00 and final 7.50 give 0.2500, or 25.0. Initial 3 and final 2
            // give 0.3333, or 33.33. A zero initial price, or a final price at or above it, gives
            // 0.
            val discountValue = if (initialPrice > BigDecimal.ZERO && initialPrice > finalPrice) {
                initialPrice.subtract(finalPrice)
                    .divide(initialPrice, 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal(100))
                    .toFloat()
            } else {
                0f
            }
            
            LogManager.debug("IqomRetailStudio", "Parsed Product: Name=$productName, Price=$finalPrice, InitialPrice=$initialPrice, Discount=$discountValue%")
            return ProductInfo(
                description = productName,
                price = finalPrice,
                initialPrice = initialPrice,
                discount = discountValue
            )
        } else {
            // A page missing either field yields a "Parse Error" description, and the outer Result
            // is still a success.
            val errorMsg = "Failed to parse product HTML. Name: $productName, Price: $finalPriceStr"
            LogManager.error("IqomRetailStudio", errorMsg)
            Log.e("IqomRetailStudioManager", errorMsg)
            return ProductInfo(description = "Parse Error")
        }
    }
}

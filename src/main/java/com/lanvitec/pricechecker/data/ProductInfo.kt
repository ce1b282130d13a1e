/*
 * Turns one lookup result into display text. It covers four cases: product not found, loyalty
 * card, gift card and a priced product. Prices are BigDecimal values formatted as German-locale
 * currency. toString picks exactly one case, checking them in a fixed order.
 */
package com.lanvitec.pricechecker.data

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Every field is mutable and has a default, so an empty instance describes a product priced at
 * zero with no discount.
 */
@Serializable
data class ProductInfo(
    var description: String? = null,
    @Serializable(with = BigDecimalSerializer::class)
    var price: BigDecimal = BigDecimal.ZERO,
    var discount: Float = 0.0f,
    @Serializable(with = BigDecimalSerializer::class)
    var initialPrice: BigDecimal = BigDecimal.ZERO,
    var isLoyaltyCard: Boolean = false,
    var loyaltyPoints: Int = 0,
    var isGiftCard: Boolean = false,
    var giftCardId: String? = null,
    var giftCardBalance: String? = null,
    var giftCardStatus: String? = null,
    var giftCardExpiryDate: String? = null
) {
    val formattedPrice: String
        get() {
            // A German currency format puts a comma before the cents and the euro sign after the
            // amount, so a price of 12.5 prints as "12,50 €".
            val format = NumberFormat.getCurrencyInstance(Locale.GERMANY)
            format.minimumFractionDigits = 2
            format.maximumFractionDigits = 2
            return format.format(price)
        }
    val formattedInitialPrice: String
        get() {
            val format = NumberFormat.getCurrencyInstance(Locale.GERMANY)
            format.minimumFractionDigits = 2
            format.maximumFractionDigits = 2
            return format.format(initialPrice)
        }

    override fun toString(): String {
        // The not-found description is checked first, so it wins even if the card flags are also
        // set; loyalty is checked before gift card.
        return if (description == "Product Not Found") {
            "Product Not Found"
        } else if (isLoyaltyCard) {
            "Κάρτα Πελάτη\nΠόντοι: $loyaltyPoints"
        } else if (isGiftCard) {
            // The balance text carries a dollar sign; it is shown in euros
            val balance = if (giftCardBalance == null) "" else giftCardBalance!!.replace("$", "") + "€"
            "Δωροκάρτα ${giftCardId ?: ""} - ${giftCardStatus ?: ""}\n" +
                    "Υπόλοιπο: ${balance}\n" +
                    "Ημ. Λήξης: ${giftCardExpiryDate ?: ""}"
        } else {
            val nameLine = "Name: ${description ?: "N/A"}"
            val priceLine = "Price: $formattedPrice"
            // The original price and discount appear only when both are positive; %.0f rounds the
            // discount, so 15.4 shows as "15".
            if (discount > 0 && initialPrice > BigDecimal.ZERO) {
                val initialPriceFormatted = formattedInitialPrice
                val discountFormatted = String.format(Locale.GERMANY, "%.0f", discount)
                "$nameLine\n$priceLine (Discount: $discountFormatted%, Original: $initialPriceFormatted)"
            } else {
                "$nameLine\n$priceLine"
            }
        }
    }
}

/*
 * Holds one immutable snapshot of what the main screen shows: connection and debug text, the
 * product, busy flags, each label's text, size and color, logo settings and screensaver settings.
 * Every field has a default, so MainUiState() is a complete starting state, and as a data class a
 * changed state is made with copy, keeping every field not named.
 */
package com.lanvitec.pricechecker.ui

import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.types.LabelColor

/**
 * Sizes default to 70, except the discount price style and second unknown label at 50 and the logo
 * at 250; discount and first unknown label default to red, all other colors to black.
 */
data class MainUiState(
    val connectionStatus: String = "Initializing...",
    val debugMessage: String = "Ready.",
    val productInfo: ProductInfo = ProductInfo(),
    val isSendingBarcode: Boolean = false,
    val ipAddress: String = "...",
    val isScreensaverActive: Boolean = false,
    val screensaverImages: List<Any> = emptyList(),
    val isLoading: Boolean = false,
    val mainLabel1Text: String = "",
    val mainLabel1Size: Float = 70f,
    val mainLabel1Color: LabelColor = LabelColor.Black,
    val mainLabel2Text: String = "",
    val mainLabel2Size: Float = 70f,
    val mainLabel2Color: LabelColor = LabelColor.Black,
    val productNameSize: Float = 70f,
    val productNameColor: LabelColor = LabelColor.Black,
    val priceLabelSize: Float = 70f,
    val priceLabelColor: LabelColor = LabelColor.Black,
    val discountFromText: String = "",
    val discountPriceStyleSize: Float = 50f,
    val discountPriceStyleColor: LabelColor = LabelColor.Black,
    val discountToText: String = "",
    val discountText: String = "",
    val discountSize: Float = 70f,
    val discountColor: LabelColor = LabelColor.Red,
    val unknownLabel1Text: String = "",
    val unknownLabel1Size: Float = 70f,
    val unknownLabel1Color: LabelColor = LabelColor.Red,
    val unknownLabel2Text: String = "",
    val unknownLabel2Size: Float = 50f,
    val unknownLabel2Color: LabelColor = LabelColor.Black,
    // Logo settings
    val isLogoEnabled: Boolean = false,
    val logoUri: String = "",
    val logoSize: Float = 250f,
    // Screensaver settings
    val screensaverImageDurationSeconds: Int = 30
)

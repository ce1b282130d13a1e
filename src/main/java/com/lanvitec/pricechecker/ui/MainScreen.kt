/*
 * Lays out the price-checker screen as one vertical column: store logo at the top, product details
 * filling the middle and a footer at the bottom. Every value comes straight from MainUiState, and
 * the composable holds no state of its own, so it redraws whenever a new state is passed in. The
 * settings callback goes to the footer, which only accepts taps while no lookup is loading.
 */
package com.lanvitec.pricechecker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvitec.pricechecker.ui.components.FooterDisplay
import com.lanvitec.pricechecker.ui.components.ProductInfoDisplay
import com.lanvitec.pricechecker.ui.components.StoreLogoDisplay

/**
 * The main price-checker screen: store logo, product info and footer.
 */
@Composable
fun MainScreen(
    uiState: MainUiState,
    onBarcodeScanned: (String) -> Unit,
    onSettingsLogoTapped: () -> Unit
) {
    // navigationBarsPadding keeps the footer clear of the system navigation bar before the 16dp
    // content padding is applied.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StoreLogoDisplay(
            isEnabled = uiState.isLogoEnabled,
            uri = uiState.logoUri,
            size = uiState.logoSize
        )

        // weight(1f) gives the product area all height the logo and footer leave free, which
        // pushes the footer to the bottom edge.
        ProductInfoDisplay(
            modifier = Modifier.weight(1f),
            productInfo = uiState.productInfo,
            // Pass all the style-based parameters
            mainLabel1Text = uiState.mainLabel1Text,
            mainLabel1Size = uiState.mainLabel1Size,
            mainLabel1Color = uiState.mainLabel1Color,
            mainLabel2Text = uiState.mainLabel2Text,
            mainLabel2Size = uiState.mainLabel2Size,
            mainLabel2Color = uiState.mainLabel2Color,

            productNameSize = uiState.productNameSize,
            productNameColor = uiState.productNameColor,
            priceLabelSize = uiState.priceLabelSize,
            priceLabelColor = uiState.priceLabelColor,
            discountFromText = uiState.discountFromText,
            discountPriceStyleSize = uiState.discountPriceStyleSize,
            discountPriceStyleColor = uiState.discountPriceStyleColor,
            discountToText = uiState.discountToText,
            discountText = uiState.discountText,
            discountSize = uiState.discountSize,
            discountColor = uiState.discountColor,
            unknownLabel1Text = uiState.unknownLabel1Text,
            unknownLabel1Size = uiState.unknownLabel1Size,
            unknownLabel1Color = uiState.unknownLabel1Color,
            unknownLabel2Text = uiState.unknownLabel2Text,
            unknownLabel2Size = uiState.unknownLabel2Size,
            unknownLabel2Color = uiState.unknownLabel2Color
        )

        // isInteractionEnabled is false while isLoading is true, so the settings tap is ignored
        // until the lookup finishes.
        FooterDisplay(
            // Pass the live debug message from uiState
            debugMessage = uiState.debugMessage,
            ipAddress = uiState.ipAddress,
            isInteractionEnabled = !uiState.isLoading, // Inverted loading state
            onLogoTapped = onSettingsLogoTapped
        )
    }
}

/*
 * Bundles the welcome, product-found and unknown-product screen settings into one serializable
 * value; sections missing from the input decode to their defaults.
 */
package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class DisplaySettings(
    val welcomeScreen: WelcomeScreenSettings = WelcomeScreenSettings(),
    val productFound: ProductFoundSettings = ProductFoundSettings(),
    val unknownProduct: UnknownProductSettings = UnknownProductSettings()
)

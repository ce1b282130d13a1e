/*
 * Serializable settings holding a network address, port and barcode type; each property has a
 * default, so a stored record with missing fields still decodes.
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.BarcodeType
import kotlinx.serialization.Serializable

@Serializable
data class CsaFarmakonSettings (
    val ip: String = "192.168.0.100",
    val port: Int = 9100,
    val barcodeType: BarcodeType = BarcodeType.EAN13
)

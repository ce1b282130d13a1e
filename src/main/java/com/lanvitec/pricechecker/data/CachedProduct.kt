package com.lanvitec.pricechecker.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * One cached lookup result, keyed by barcode. Prices are stored as TEXT through BigDecimalConverter.
 */
@Entity(tableName = "product_cache")
data class CachedProduct(
    @PrimaryKey val barcode: String,
    val productName: String,
    val finalPrice: BigDecimal,
    val initialPrice: BigDecimal,
    val lastUpdatedTimestamp: Long
)

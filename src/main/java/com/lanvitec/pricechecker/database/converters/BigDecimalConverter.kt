package com.lanvitec.pricechecker.database.converters

import androidx.room.TypeConverter
import java.math.BigDecimal

/**
 * Type converter for BigDecimal to preserve full precision in Room database.
 * Stores BigDecimal as TEXT then converts to/from String for storage.
 */
class BigDecimalConverter {
    @TypeConverter
    fun fromBigDecimal(value: BigDecimal?): String? {
        // toPlainString avoids exponent notation, so 1E+3 is stored as "1000" and the text keeps
        // its full scale.
        return value?.toPlainString()
    }

    @TypeConverter
    fun toBigDecimal(value: String?): BigDecimal? {
        // BigDecimal(String) throws NumberFormatException if the stored text is not a valid
        // number.
        return value?.let { BigDecimal(it) }
    }
}

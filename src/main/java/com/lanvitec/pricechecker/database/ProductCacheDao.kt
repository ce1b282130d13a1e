package com.lanvitec.pricechecker.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanvitec.pricechecker.data.CachedProduct

/**
 * Rows are keyed by barcode, so inserting an existing barcode replaces that row. deleteOldest(0)
 * removes nothing. A negative count removes every row, since SQLite treats a negative LIMIT as no
 * limit. Rows with equal timestamps at the cut-off are picked in no fixed order.
 */
@Dao
interface ProductCacheDao {

    /**
     * Inserts a new product into the cache.
     * If a product with the same barcode already exists, it will be replaced.
     *
     * @param product The CachedProduct entity to insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProduct(product: CachedProduct)

    /**
     * Retrieves a single product from the cache by its barcode.
     *
     * @param barcode The barcode of the product to retrieve.
     * @return The CachedProduct if found, otherwise null.
     */
    @Query("SELECT * FROM product_cache WHERE barcode = :barcode LIMIT 1")
    suspend fun getProductByBarcode(barcode: String): CachedProduct?

    /**
     * Retrieves the current number of rows in the product_cache table.
     *
     * @return The total count of cached products.
     */
    @Query("SELECT COUNT(barcode) FROM product_cache")
    suspend fun getCacheSize(): Int

    /**
     * Deletes all entries from the product cache table.
     */
    @Query("DELETE FROM product_cache")
    suspend fun clearCache()

    /**
     * Deletes the N oldest entries from the cache, ordered by lastUpdatedTimestamp.
     *
     * @param count The number of entries to delete.
     */
    @Query("DELETE FROM product_cache WHERE barcode IN (SELECT barcode FROM product_cache ORDER BY lastUpdatedTimestamp ASC LIMIT :count)")
    suspend fun deleteOldest(count: Int)
}

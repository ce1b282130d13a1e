package com.lanvitec.pricechecker.managers

import com.lanvitec.pricechecker.data.CachedProduct
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.database.ProductCacheDao

class CacheManager(
    private val productCacheDao: ProductCacheDao
) {

    /**
     * Tries to get product info from cache. If it's a miss or the cache is stale,
     * it fetches from the network, caches the new data, and returns the fresh data.
     *
     * @param barcode The barcode to look up.
     * @param fetcher A lambda function to execute if a network call is needed.
     * @return A Result containing the ProductInfo, either from the cache or the network.
     */
    suspend fun getOrFetch(barcode: String, fetcher: suspend () -> Result<ProductInfo>): Result<ProductInfo> {
        // A disabled cache skips both reading and writing. Existing rows stay until
        // clearIfDisabled runs.
        if (!SettingsManager.isCacheEnabled) {
            LogManager.debug("CacheManager", "Cache is disabled. Fetching from network.")
            return fetcher()
        }

        val cachedProduct = productCacheDao.getProductByBarcode(barcode)
        // Converts minutes to milliseconds, e.g. 30 minutes gives 1,800,000 ms.
        val ttlMillis = SettingsManager.cacheTtlMinutes * 60 * 1000L

        // An entry counts only when its age is strictly below the TTL. A TTL of 0 forces a fetch
        // every time.
        if (cachedProduct != null && (System.currentTimeMillis() - cachedProduct.lastUpdatedTimestamp) < ttlMillis) {
            LogManager.info("CacheManager", "Cache HIT for barcode: $barcode. Displaying cached data.")
            return Result.success(cachedProduct.toProductInfo())
        }

        LogManager.info("CacheManager", "Cache ${if (cachedProduct == null) "MISS" else "STALE"} for barcode: $barcode. Fetching from network.")
        val networkResult = fetcher()

        // A failed fetch is returned unchanged and leaves any stale row untouched. "Product Not
        // Found" is not cached, so a later scan retries the network.
        networkResult.onSuccess { productInfo ->
            if (productInfo.description != "Product Not Found") {
                cacheProduct(barcode, productInfo)
                // Pruning runs after the insert, so the size count includes the new row.
                pruneCache() // Prune after adding new data
            }
        }

        return networkResult
    }

    private suspend fun cacheProduct(barcode: String, productInfo: ProductInfo) {
        val newCachedProduct = CachedProduct(
            barcode = barcode,
            productName = productInfo.description ?: "N/A",
            finalPrice = productInfo.price,
            initialPrice = productInfo.initialPrice,
            lastUpdatedTimestamp = System.currentTimeMillis()
        )
        productCacheDao.insertProduct(newCachedProduct)
    }

    private suspend fun pruneCache() {
        val maxEntries = SettingsManager.cacheMaxEntries
        val currentSize = productCacheDao.getCacheSize()

        if (currentSize > maxEntries) {
            // For example, 105 rows with a maximum of 100 removes the 5 oldest.
            val entriesToRemove = currentSize - maxEntries
            LogManager.info("CacheManager", "Cache size ($currentSize) exceeds max ($maxEntries). Pruning $entriesToRemove oldest items.")
            productCacheDao.deleteOldest(entriesToRemove)
        }
    }

    /**
     * Immediately clears the cache if it's disabled.
     */
    suspend fun clearIfDisabled() {
        if (!SettingsManager.isCacheEnabled) {
            LogManager.info("CacheManager", "Cache is disabled. Clearing all cached products.")
            productCacheDao.clearCache()
        }
    }
}

/**
 * The timestamp is dropped. Callers cannot tell cached data from fresh data.
 */
private fun CachedProduct.toProductInfo(): ProductInfo {
    return ProductInfo(
        description = this.productName,
        price = this.finalPrice,
        initialPrice = this.initialPrice
    )
}

/*
 * Implements the product cache DAO on Room's SQLite connection API. Every method runs its
 * statement inside performSuspending, with flags for read-only and transaction: lookups pass
 * read-only, and writes pass a transaction. Prices cross the database boundary as text through
 * BigDecimalConverter, encoded on insert and decoded on read. Inserts reuse one INSERT OR REPLACE
 * adapter built in init. Each query prepares its own statement and closes it in a finally block,
 * so an exception cannot leave it open.
 */
package com.lanvitec.pricechecker.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lanvitec.pricechecker.data.CachedProduct
import com.lanvitec.pricechecker.database.converters.BigDecimalConverter
import java.math.BigDecimal
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ProductCacheDao_Impl(
  __db: RoomDatabase,
) : ProductCacheDao {
  /**
   * Database that every performSuspending call runs against, assigned from the constructor
   * argument in init.
   */
  private val __db: RoomDatabase

  /**
   * Converts the two price fields between BigDecimal and the text stored in SQLite.
   */
  private val __bigDecimalConverter: BigDecimalConverter = BigDecimalConverter()

  /**
   * Built once in init and reused for every insertProduct call.
   */
  private val __insertAdapterOfCachedProduct: EntityInsertAdapter<CachedProduct>
  init {
    this.__db = __db
    this.__insertAdapterOfCachedProduct = object : EntityInsertAdapter<CachedProduct>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `product_cache` (`barcode`,`productName`,`finalPrice`,`initialPrice`,`lastUpdatedTimestamp`) VALUES (?,?,?,?,?)"

      // Bind indexes 1 to 5 follow the column order in createQuery, so reordering either one puts
      // values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CachedProduct) {
        statement.bindText(1, entity.barcode)
        statement.bindText(2, entity.productName)
        val _tmp: String? = __bigDecimalConverter.fromBigDecimal(entity.finalPrice)
        // A null result from the converter is stored as SQL NULL instead of text.
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        val _tmp_1: String? = __bigDecimalConverter.fromBigDecimal(entity.initialPrice)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp_1)
        }
        statement.bindLong(5, entity.lastUpdatedTimestamp)
      }
    }
  }

  public override suspend fun insertProduct(product: CachedProduct) {
    // Read-only false and transaction true: the write runs in a transaction, and on a key conflict
    // the old row is replaced.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCachedProduct.insert(_connection, product)
    }
  }

  public override suspend fun getProductByBarcode(barcode: String): CachedProduct? {
    val _sql: String = "SELECT * FROM product_cache WHERE barcode = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, barcode)
        // Columns are looked up by name and not by position, so SELECT * still maps correctly if
        // the column order changes; a missing column throws.
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfFinalPrice: Int = getColumnIndexOrThrow(_stmt, "finalPrice")
        val _columnIndexOfInitialPrice: Int = getColumnIndexOrThrow(_stmt, "initialPrice")
        val _columnIndexOfLastUpdatedTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lastUpdatedTimestamp")
        // LIMIT 1 returns at most one row: if step finds none the result is null, otherwise one
        // CachedProduct is built.
        val _result: CachedProduct?
        if (_stmt.step()) {
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpFinalPrice: BigDecimal
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfFinalPrice)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfFinalPrice)
          }
          // Both prices are non-null in CachedProduct, so a null from the converter makes error
          // throw IllegalStateException and no object is built.
          val _tmp_1: BigDecimal? = __bigDecimalConverter.toBigDecimal(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.math.BigDecimal', but it was NULL.")
          } else {
            _tmpFinalPrice = _tmp_1
          }
          val _tmpInitialPrice: BigDecimal
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfInitialPrice)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfInitialPrice)
          }
          val _tmp_3: BigDecimal? = __bigDecimalConverter.toBigDecimal(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.math.BigDecimal', but it was NULL.")
          } else {
            _tmpInitialPrice = _tmp_3
          }
          val _tmpLastUpdatedTimestamp: Long
          // The timestamp is read as a plain Long, with no converter.
          _tmpLastUpdatedTimestamp = _stmt.getLong(_columnIndexOfLastUpdatedTimestamp)
          _result = CachedProduct(_tmpBarcode,_tmpProductName,_tmpFinalPrice,_tmpInitialPrice,_tmpLastUpdatedTimestamp)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCacheSize(): Int {
    val _sql: String = "SELECT COUNT(barcode) FROM product_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT comes back as a 64-bit value and is narrowed to Int here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearCache() {
    val _sql: String = "DELETE FROM product_cache"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the whole DELETE, because the statement returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOldest(count: Int) {
    val _sql: String =
        "DELETE FROM product_cache WHERE barcode IN (SELECT barcode FROM product_cache ORDER BY lastUpdatedTimestamp ASC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // count is the LIMIT of the subquery: with count 3, the three rows with the smallest
        // lastUpdatedTimestamp are deleted. In SQLite a negative LIMIT means no limit, so the
        // subquery then selects, and deletes, every row.
        _stmt.bindLong(_argIndex, count.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because this class creates its BigDecimalConverter itself instead of
     * getting it from the database builder.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

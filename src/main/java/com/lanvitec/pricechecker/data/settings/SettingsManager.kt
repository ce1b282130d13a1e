/*
 * Keeps the app's settings as one AppSettings tree in a MutableStateFlow, loads it once from
 * SettingsRepository and writes it back whole after each change. Callers first call initialize
 * with a Context. They can then collect settings or read the flat getters. Each getter re-reads
 * the flow's current value on every access, so a read made after updateSettings sees the new tree.
 * All writes go through updateSettings, which applies a caller's transform, publishes the result
 * and then persists it. saveSettings writes the in-memory value again.
 */
package com.lanvitec.pricechecker.data.settings

import android.content.Context
import com.lanvitec.pricechecker.data.types.BarcodeType
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.data.types.LabelColor
import com.lanvitec.pricechecker.data.types.ScreensaverSource
import com.lanvitec.pricechecker.data.types.SyncInterval
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton accessor for application settings.
 *
 * Must be initialized once via [initialize] before updating or saving settings;
 * until then the properties return default values.
 * Backed by [SettingsRepository] for JSON-based SharedPreferences persistence
 * and exposes all settings as a [StateFlow]<[AppSettings]>.
 */
object SettingsManager {

    /**
     * Because this is lateinit, updateSettings or saveSettings called before initialize throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: SettingsRepository

    /**
     * Starts with a default AppSettings, so getters and collectors work before initialize.
     * initialize then replaces this value with the loaded one.
     */
    private val _settings = MutableStateFlow(AppSettings())

    /**
     * Observable stream of the current [AppSettings].
     */
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Initialize the SettingsManager with an application context.
     * Later calls are ignored once the repository exists.
     */
    fun initialize(context: Context) {
        // Repeated calls return here, which keeps the first repository and skips reloading from
        // SharedPreferences.
        if (::repository.isInitialized) return
        // Storing applicationContext means the singleton keeps the app-wide context, not a
        // shorter-lived one such as an Activity.
        repository = SettingsRepository(context.applicationContext)
        // Collectors get the loaded tree, or defaults if nothing was saved or the stored JSON
        // failed to decode. StateFlow emits only when the new value is not equal to the current
        // one.
        _settings.value = repository.loadSettings()
    }

    /**
     * Update settings. Persists the new state to SharedPreferences
     * and emits to all observers.
     */
    fun updateSettings(update: (AppSettings) -> AppSettings) {
        // The lambda's return value replaces the whole tree, so it must carry over every field it
        // does not mean to change.
        val newSettings = update(_settings.value)
        // The new value is published before it is saved, so observers already see it while the
        // write to SharedPreferences runs.
        _settings.value = newSettings
        // The full tree is serialized on every update, not just the changed fields.
        repository.saveSettings(newSettings)
    }

    /**
     * Persist the current in-memory settings to SharedPreferences.
     */
    fun saveSettings() {
        // Writes whatever is in memory now. Like updateSettings, it needs initialize to have run
        // first.
        repository.saveSettings(_settings.value)
    }

    // === Connection ===

    val connectionType: ConnectionType
        get() = _settings.value.connection.type

    // === Screensaver ===

    val isScreensaverEnabled: Boolean
        get() = _settings.value.logoAndScreensaver.screensaver.enabled

    // === Cache ===

    val isCacheEnabled: Boolean
        get() = _settings.value.timingsAndAdvanced.caching.enabled

    // === iQom Retail Studio ===

    val iqomIp: String
        get() = _settings.value.connection.iqomRetailStudio.ip

    /**
     * Ports are returned exactly as stored. Nothing here checks their range.
     */
    val iqomPort: Int
        get() = _settings.value.connection.iqomRetailStudio.port

    // === CSA Farmakon ===

    val csaFarmakonIp: String
        get() = _settings.value.connection.csaFarmakon.ip

    val csaFarmakonPort: Int
        get() = _settings.value.connection.csaFarmakon.port

    /**
     * Of the connection types exposed here, only CSA Farmakon has a barcode type setting.
     */
    val csaFarmakonBarcodeType: BarcodeType
        get() = _settings.value.connection.csaFarmakon.barcodeType

    // === Lavinet ===

    val lavinetIp: String
        get() = _settings.value.connection.lavinet.ip

    val lavinetPort: Int
        get() = _settings.value.connection.lavinet.port

    // === Pylon ===

    val pylonIp: String
        get() = _settings.value.connection.pylon.ip

    val pylonPort: Int
        get() = _settings.value.connection.pylon.port

    // === SQL Server ===

    val sqlServerIp: String
        get() = _settings.value.connection.sql.serverIp

    /**
     * The SQL connection getters return raw strings and ints, with no validation or escaping in
     * this object.
     */
    val sqlPortNumber: Int
        get() = _settings.value.connection.sql.port

    val sqlDatabaseName: String
        get() = _settings.value.connection.sql.databaseName

    val sqlUsername: String
        get() = _settings.value.connection.sql.username

    val sqlPassword: String
        get() = _settings.value.connection.sql.password

    // === SQL Query ===

    val sqlSelectProductName: String
        get() = _settings.value.connection.sql.query.productNameColumn

    /**
     * The query parts (column names, FROM clause, barcode column) are kept as separate strings,
     * not as one statement.
     */
    val sqlSelectRetailPrice: String
        get() = _settings.value.connection.sql.query.retailPriceColumn

    val sqlSelectInitialPrice: String
        get() = _settings.value.connection.sql.query.initialPriceColumn

    val sqlFromClause: String
        get() = _settings.value.connection.sql.query.fromClause

    val sqlWhereBarcodeColumn: String
        get() = _settings.value.connection.sql.query.barcodeColumn

    // === Main Labels ===

    val mainLabel1Text: String
        get() = _settings.value.display.welcomeScreen.line1.text

    /**
     * Label sizes are Float values and colors are LabelColor values, read separately for each
     * line.
     */
    val mainLabel1Size: Float
        get() = _settings.value.display.welcomeScreen.line1.size

    val mainLabel1Color: LabelColor
        get() = _settings.value.display.welcomeScreen.line1.color

    val mainLabel2Text: String
        get() = _settings.value.display.welcomeScreen.line2.text

    val mainLabel2Size: Float
        get() = _settings.value.display.welcomeScreen.line2.size

    val mainLabel2Color: LabelColor
        get() = _settings.value.display.welcomeScreen.line2.color

    // === Product Name ===

    val productNameSize: Float
        get() = _settings.value.display.productFound.productName.size

    val productNameColor: LabelColor
        get() = _settings.value.display.productFound.productName.color

    // === Price Label ===

    val priceLabelSize: Float
        get() = _settings.value.display.productFound.finalPrice.size

    val priceLabelColor: LabelColor
        get() = _settings.value.display.productFound.finalPrice.color

    // === Discount Label ===

    val discountText: String
        get() = _settings.value.display.productFound.discount.suffixText

    /**
     * The discount's size and color come from suffixStyle, while its text comes from suffixText,
     * which is a sibling field.
     */
    val discountSize: Float
        get() = _settings.value.display.productFound.discount.suffixStyle.size

    val discountColor: LabelColor
        get() = _settings.value.display.productFound.discount.suffixStyle.color

    // === Discount Period ===

    val discountFromText: String
        get() = _settings.value.display.productFound.discount.fromText

    /**
     * The from and to texts are stored without any style of their own. The only other discount
     * style is priceLineStyle.
     */
    val discountToText: String
        get() = _settings.value.display.productFound.discount.toText

    // === Initial Price with Period ===

    val discountPriceStyleSize: Float
        get() = _settings.value.display.productFound.discount.priceLineStyle.size

    /**
     * These getters are listed under "Initial Price with Period" but read discount.priceLineStyle.
     */
    val discountPriceStyleColor: LabelColor
        get() = _settings.value.display.productFound.discount.priceLineStyle.color

    // === Unknown Product Labels ===

    val unknownLabel1Text: String
        get() = _settings.value.display.unknownProduct.line1.text

    val unknownLabel1Size: Float
        get() = _settings.value.display.unknownProduct.line1.size

    val unknownLabel1Color: LabelColor
        get() = _settings.value.display.unknownProduct.line1.color

    val unknownLabel2Text: String
        get() = _settings.value.display.unknownProduct.line2.text

    val unknownLabel2Size: Float
        get() = _settings.value.display.unknownProduct.line2.size

    /**
     * The unknown-product lines use the same text, size and color layout as the welcome screen
     * lines.
     */
    val unknownLabel2Color: LabelColor
        get() = _settings.value.display.unknownProduct.line2.color

    // === Logo ===

    val isLogoEnabled: Boolean
        get() = _settings.value.logoAndScreensaver.logo.enabled

    /**
     * The logo URI is a plain string and is not parsed here.
     */
    val logoUri: String
        get() = _settings.value.logoAndScreensaver.logo.uri

    val logoSize: Float
        get() = _settings.value.logoAndScreensaver.logo.size

    // === Screensaver Images ===

    val screensaverSource: ScreensaverSource
        get() = _settings.value.logoAndScreensaver.screensaver.source

    // === Network Share ===

    val networkSharePath: String
        get() = _settings.value.logoAndScreensaver.screensaver.networkShare.path

    /**
     * The network share credentials are read from the same persisted JSON as every other setting.
     */
    val networkUsername: String
        get() = _settings.value.logoAndScreensaver.screensaver.networkShare.username

    val networkPassword: String
        get() = _settings.value.logoAndScreensaver.screensaver.networkShare.password

    // === Timings ===

    val idleTimeMinutes: Int
        get() = _settings.value.timingsAndAdvanced.timings.idleTimeMinutes

    /**
     * The units follow the names: idle time is in minutes, while the screensaver image and product
     * display durations are in seconds.
     */
    val screensaverImageDurationSeconds: Int
        get() = _settings.value.timingsAndAdvanced.timings.screensaverImageDurationSeconds

    val productDisplayDurationSeconds: Int
        get() = _settings.value.timingsAndAdvanced.timings.productDisplayDurationSeconds

    /**
     * TCP and HTTP timeouts are in milliseconds, but the SQL timeout on the next getter is in
     * seconds. Convert units when passing these values on.
     */
    val tcpTimeoutMs: Int
        get() = _settings.value.timingsAndAdvanced.timings.tcpTimeoutMs

    val httpTimeoutMs: Int
        get() = _settings.value.timingsAndAdvanced.timings.httpTimeoutMs

    val sqlTimeoutSeconds: Int
        get() = _settings.value.timingsAndAdvanced.timings.sqlTimeoutSeconds

    /**
     * The sync interval is a SyncInterval value, not a number of time units.
     */
    val syncInterval: SyncInterval
        get() = _settings.value.timingsAndAdvanced.timings.syncInterval

    // === Cache Advanced ===

    val cacheMaxEntries: Int
        get() = _settings.value.timingsAndAdvanced.caching.maxEntries

    /**
     * The cache time-to-live is in minutes, and maxEntries is a count. Both sit next to the
     * caching enabled flag.
     */
    val cacheTtlMinutes: Int
        get() = _settings.value.timingsAndAdvanced.caching.ttlMinutes

    // === Security ===

    val unlockPassword: String
        get() = _settings.value.timingsAndAdvanced.security.unlockPassword

    /**
     * Same read-only stream as [settings].
     */
    val settingsState: StateFlow<AppSettings> = settings
}

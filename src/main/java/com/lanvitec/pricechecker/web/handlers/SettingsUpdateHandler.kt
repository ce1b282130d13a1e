/*
 * Applies a settings form submitted over HTTP to the stored settings. handlePost parses the
 * request body, wraps the parameters in FormParams and passes them to updateSettingsFromForm. That
 * method runs one SettingsManager.updateSettings transformation, which rebuilds the display,
 * logo/screensaver, connection and timings/advanced sections from the current values. The section
 * helpers follow one rule: a form value that is present and parses replaces the stored one, and a
 * missing value keeps the stored one. The exception is the enabled flags, which depend only on
 * whether their key is present. The result is reported as a success or error response built by
 * BaseHandler.
 */
package com.lanvitec.pricechecker.web.handlers

import android.content.Context
import com.lanvitec.pricechecker.data.settings.CacheSettings
import com.lanvitec.pricechecker.data.settings.ConnectionSettings
import com.lanvitec.pricechecker.data.settings.DiscountSettings
import com.lanvitec.pricechecker.data.settings.DisplaySettings
import com.lanvitec.pricechecker.data.settings.DisplayStyle
import com.lanvitec.pricechecker.data.settings.LabelStyle
import com.lanvitec.pricechecker.data.settings.LogoScreensaverSettings
import com.lanvitec.pricechecker.data.settings.NetworkShareSettings
import com.lanvitec.pricechecker.data.settings.ProductFoundSettings
import com.lanvitec.pricechecker.data.settings.SecuritySettings
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.settings.SqlQueryBuilder
import com.lanvitec.pricechecker.data.settings.TimingSettings
import com.lanvitec.pricechecker.data.settings.TimingsAdvancedSettings
import com.lanvitec.pricechecker.data.settings.UnknownProductSettings
import com.lanvitec.pricechecker.data.settings.WelcomeScreenSettings
import com.lanvitec.pricechecker.data.types.BarcodeType
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.data.types.LabelColor
import com.lanvitec.pricechecker.data.types.ScreensaverSource
import com.lanvitec.pricechecker.data.types.SyncInterval
import com.lanvitec.pricechecker.web.FormParams
import fi.iki.elonen.NanoHTTPD

/**
 * Handles settings save from form-encoded parameters.
 */
class SettingsUpdateHandler(context: Context) : BaseHandler(context) {
    override fun handlePost(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val files = HashMap<String, String>()
        // NanoHTTPD fills session.parameters from a form-encoded body only when parseBody runs, so
        // this call must come before FormParams is built. The files map is required by the
        // parseBody signature and is not read afterwards.
        session.parseBody(files)
        
        // Only exceptions thrown while reading parameters or updating settings are caught here; an
        // exception from parseBody above propagates out of handlePost.
        return try {
            val params = FormParams(session.parameters)
            
            // Map the form parameters to settings data classes
            updateSettingsFromForm(params)
            
            successResponse("Settings saved successfully.")
        } catch (e: Exception) {
            // The exception message goes into the response text; if it is null, the string
            // template renders the word null.
            errorResponse("Failed to save settings: ${e.message}")
        }
    }

    private fun updateSettingsFromForm(params: FormParams) {
        // The lambda receives the current settings and returns their replacement. All four
        // sections are derived from the same snapshot, and top-level fields outside these four are
        // carried over unchanged by copy.
        SettingsManager.updateSettings { current ->
            val display = updateDisplaySettings(params, current.display)
            val logoScreensaver = updateLogoScreensaverSettings(params, current.logoAndScreensaver)
            val connection = updateConnectionSettings(params, current.connection)
            val timingsAdvanced = updateTimingsAdvancedSettings(params, current.timingsAndAdvanced)
            
            current.copy(
                display = display,
                logoAndScreensaver = logoScreensaver,
                connection = connection,
                timingsAndAdvanced = timingsAdvanced
            )
        }
    }

    /**
     * Builds the three screen sections afresh from form values, with current values as fallback,
     * then copies them into current so that any other DisplaySettings fields survive.
     */
    private fun updateDisplaySettings(params: FormParams, current: DisplaySettings): DisplaySettings {
        // Enum fields share one pattern. A missing key yields null through ?.let. A name that
        // matches no LabelColor constant makes valueOf throw IllegalArgumentException, which is
        // caught as null. In both cases the Elvis operator keeps the current color. valueOf is
        // case-sensitive, so the submitted string must equal a constant name exactly.
        val welcomeScreen = WelcomeScreenSettings(
            line1 = LabelStyle(
                text = params.getString("mainLabel1Text") ?: current.welcomeScreen.line1.text,
                size = params.getFloat("mainLabel1Size") ?: current.welcomeScreen.line1.size,
                color = try { params.getString("mainLabel1Color")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.welcomeScreen.line1.color
            ),
            line2 = LabelStyle(
                text = params.getString("mainLabel2Text") ?: current.welcomeScreen.line2.text,
                size = params.getFloat("mainLabel2Size") ?: current.welcomeScreen.line2.size,
                color = try { params.getString("mainLabel2Color")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.welcomeScreen.line2.color
            )
        )
        
        // Form keys here do not mirror property names: priceLabel* feeds finalPrice and
        // discountPriceStyle* feeds priceLineStyle. Renaming a field on either side means updating
        // these strings by hand.
        val productFound = ProductFoundSettings(
            productName = DisplayStyle(
                size = params.getFloat("productNameSize") ?: current.productFound.productName.size,
                color = try { params.getString("productNameColor")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.productFound.productName.color
            ),
            finalPrice = DisplayStyle(
                size = params.getFloat("priceLabelSize") ?: current.productFound.finalPrice.size,
                color = try { params.getString("priceLabelColor")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.productFound.finalPrice.color
            ),
            discount = DiscountSettings(
                suffixText = params.getString("discountText") ?: current.productFound.discount.suffixText,
                suffixStyle = DisplayStyle(
                    size = params.getFloat("discountSize") ?: current.productFound.discount.suffixStyle.size,
                    color = try { params.getString("discountColor")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.productFound.discount.suffixStyle.color
                ),
                fromText = params.getString("discountFromText") ?: current.productFound.discount.fromText,
                toText = params.getString("discountToText") ?: current.productFound.discount.toText,
                priceLineStyle = DisplayStyle(
                    size = params.getFloat("discountPriceStyleSize") ?: current.productFound.discount.priceLineStyle.size,
                    color = try { params.getString("discountPriceStyleColor")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.productFound.discount.priceLineStyle.color
                )
            )
        )
        
        // Same fallback rules as the welcome screen, keyed by the unknownLabel1 and unknownLabel2
        // prefixes.
        val unknownProduct = UnknownProductSettings(
            line1 = LabelStyle(
                text = params.getString("unknownLabel1Text") ?: current.unknownProduct.line1.text,
                size = params.getFloat("unknownLabel1Size") ?: current.unknownProduct.line1.size,
                color = try { params.getString("unknownLabel1Color")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.unknownProduct.line1.color
            ),
            line2 = LabelStyle(
                text = params.getString("unknownLabel2Text") ?: current.unknownProduct.line2.text,
                size = params.getFloat("unknownLabel2Size") ?: current.unknownProduct.line2.size,
                color = try { params.getString("unknownLabel2Color")?.let { LabelColor.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.unknownProduct.line2.color
            )
        )
        
        return current.copy(
            welcomeScreen = welcomeScreen,
            productFound = productFound,
            unknownProduct = unknownProduct
        )
    }

    /**
     * Both enabled flags come from hasKey, so a submission without isLogoEnabled or
     * isScreensaverEnabled switches that feature off. Size, source and share fields keep their
     * stored values when absent. For example, posting only logoSize that parses to 120 sets the
     * size to 120 and disables both the logo and the screensaver.
     */
    private fun updateLogoScreensaverSettings(params: FormParams, current: LogoScreensaverSettings): LogoScreensaverSettings {
        // copy leaves any logo fields not named here as they were.
        val logo = current.logo.copy(
            enabled = params.hasKey("isLogoEnabled"),
            size = params.getFloat("logoSize") ?: current.logo.size
        )
        
        // The screensaver source uses the same enum fallback as the colors. The share credentials
        // are rebuilt through the constructor, and each falls back to its stored value on its own,
        // so a form can change the password without resending the path or username.
        val screensaver = current.screensaver.copy(
            enabled = params.hasKey("isScreensaverEnabled"),
            source = try { params.getString("screensaver_source")?.let { ScreensaverSource.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.screensaver.source,
            networkShare = NetworkShareSettings(
                path = params.getString("network_share_path") ?: current.screensaver.networkShare.path,
                username = params.getString("network_username") ?: current.screensaver.networkShare.username,
                password = params.getString("network_password") ?: current.screensaver.networkShare.password
            )
        )
        
        return current.copy(logo = logo, screensaver = screensaver)
    }

    /**
     * Updates the selected connection type and the settings of every backend, not only the
     * selected one. Each backend field falls back to its stored value individually, and a
     * connection_type name matching no ConnectionType constant keeps the current type.
     */
    private fun updateConnectionSettings(params: FormParams, current: ConnectionSettings): ConnectionSettings {
        val type = try { params.getString("connection_type")?.let { ConnectionType.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.type
        
        val iqomRetailStudio = current.iqomRetailStudio.copy(
            ip = params.getString("iqomIp") ?: current.iqomRetailStudio.ip,
            port = params.getInt("iqomPort") ?: current.iqomRetailStudio.port
        )
        
        // The query parts are held as separate column and FROM-clause strings in SqlQueryBuilder.
        // This method passes in whatever getString returns for each part, and each part falls back
        // to its stored value independently.
        val sql = current.sql.copy(
            serverIp = params.getString("sqlServerIp") ?: current.sql.serverIp,
            port = params.getInt("sqlPortNumber") ?: current.sql.port,
            databaseName = params.getString("sqlDatabaseName") ?: current.sql.databaseName,
            username = params.getString("sqlUsername") ?: current.sql.username,
            password = params.getString("sqlPassword") ?: current.sql.password,
            query = SqlQueryBuilder(
                productNameColumn = params.getString("sqlSelectProductName") ?: current.sql.query.productNameColumn,
                retailPriceColumn = params.getString("sqlSelectRetailPrice") ?: current.sql.query.retailPriceColumn,
                initialPriceColumn = params.getString("sqlSelectInitialPrice") ?: current.sql.query.initialPriceColumn,
                fromClause = params.getString("sqlFromClause") ?: current.sql.query.fromClause,
                barcodeColumn = params.getString("sqlWhereBarcodeColumn") ?: current.sql.query.barcodeColumn
            )
        )
        
        // barcodeType uses the same enum fallback as the colors, matched against BarcodeType
        // names.
        val csaFarmakon = current.csaFarmakon.copy(
            ip = params.getString("csaFarmakonIp") ?: current.csaFarmakon.ip,
            port = params.getInt("csaFarmakonPort") ?: current.csaFarmakon.port,
            barcodeType = try { params.getString("csaFarmakonBarcodeType")?.let { BarcodeType.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.csaFarmakon.barcodeType
        )
        
        val lavinet = current.lavinet.copy(
            ip = params.getString("lavinetIp") ?: current.lavinet.ip,
            port = params.getInt("lavinetPort") ?: current.lavinet.port
        )
        
        val pylon = current.pylon.copy(
            ip = params.getString("pylonIp") ?: current.pylon.ip,
            port = params.getInt("pylonPort") ?: current.pylon.port
        )
        
        return current.copy(
            type = type,
            iqomRetailStudio = iqomRetailStudio,
            sql = sql,
            csaFarmakon = csaFarmakon,
            lavinet = lavinet,
            pylon = pylon
        )
    }

    /**
     * Timings, cache and security are rebuilt through their constructors, with each listed field
     * falling back to its stored value. Top-level fields of TimingsAdvancedSettings not named in
     * the final copy are kept.
     */
    private fun updateTimingsAdvancedSettings(params: FormParams, current: TimingsAdvancedSettings): TimingsAdvancedSettings {
        // Values are stored in the units the keys name (minutes, seconds, milliseconds). This
        // method applies no range check, so an integer such as 0 is stored as it arrives from
        // getInt.
        val timings = TimingSettings(
            idleTimeMinutes = params.getInt("idleTimeMinutes") ?: current.timings.idleTimeMinutes,
            screensaverImageDurationSeconds = params.getInt("screensaverImageDurationSeconds") ?: current.timings.screensaverImageDurationSeconds,
            productDisplayDurationSeconds = params.getInt("productDisplayDurationSeconds") ?: current.timings.productDisplayDurationSeconds,
            tcpTimeoutMs = params.getInt("tcpTimeoutMs") ?: current.timings.tcpTimeoutMs,
            httpTimeoutMs = params.getInt("httpTimeoutMs") ?: current.timings.httpTimeoutMs,
            sqlTimeoutSeconds = params.getInt("sqlTimeoutSeconds") ?: current.timings.sqlTimeoutSeconds,
            syncInterval = try { params.getString("syncInterval")?.let { SyncInterval.valueOf(it) } } catch(e: IllegalArgumentException) { null } ?: current.timings.syncInterval
        )
        
        // Unlike maxEntries and ttlMinutes, enabled has no fallback: omitting isCacheEnabled turns
        // caching off.
        val caching = CacheSettings(
            enabled = params.hasKey("isCacheEnabled"),
            maxEntries = params.getInt("cacheMaxEntries") ?: current.caching.maxEntries,
            ttlMinutes = params.getInt("cacheTtlMinutes") ?: current.caching.ttlMinutes
        )
        
        // unlockPassword is replaced only when getString yields a value; otherwise the stored
        // password is kept.
        val security = SecuritySettings(
            unlockPassword = params.getString("unlockPassword") ?: current.security.unlockPassword
        )
        
        return current.copy(
            timings = timings,
            caching = caching,
            security = security
        )
    }
}

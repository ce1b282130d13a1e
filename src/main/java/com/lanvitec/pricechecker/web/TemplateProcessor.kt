/*
 * Builds the HTML for a settings web page and for its screensaver image list.
 * processSettingsTemplate takes a page template from the caller and runs one string replacement
 * per placeholder over it, reading each value from the AppSettings tree. The two private helpers
 * turn an enum value into a list of option elements with the current value marked selected.
 * generateScreensaverImageListHtml reads the screensaver directory on each call and returns one
 * block per entry, each with a delete link to the /delete_image path. The object holds no fields,
 * so results depend only on the arguments and the directory contents, and the methods may be
 * called in any order.
 */
package com.lanvitec.pricechecker.web

import android.content.Context
import android.text.Html
import android.text.TextUtils
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.types.LabelColor
import com.lanvitec.pricechecker.utils.FileUtils
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Declared as an object, so callers use it as TemplateProcessor.processSettingsTemplate(...) with
 * no instance to create or share.
 */
object TemplateProcessor {

    /**
     * Fills each {{NAME}} placeholder in the settings page with its current value. String.replace
     * swaps every occurrence, so a placeholder may appear more than once. Placeholders with no
     * matching line stay in the output as they are. Text goes into quoted attribute values, so
     * htmlEncode escapes quotes too.
     */
    fun processSettingsTemplate(html: String, settings: AppSettings): String {
        // Strings are immutable, so each replace returns a new copy that is stored back here; the
        // page is scanned once per placeholder, and a later replacement also sees text inserted by
        // an earlier one.
        var processedHtml = html

        // Display Settings
        processedHtml = processedHtml.replace("{{MAIN_LABEL1_TEXT}}", TextUtils.htmlEncode(settings.display.welcomeScreen.line1.text))
        // toInt drops any fraction toward zero, so a stored size of 18.7 is written as 18 and a
        // fractional size is lost if the form is saved back unchanged.
        processedHtml = processedHtml.replace("{{MAIN_LABEL1_SIZE}}", settings.display.welcomeScreen.line1.size.toInt().toString())
        // The option markup comes from generateColorOptions and is inserted unescaped; it contains
        // only enum constant names, not user text.
        processedHtml = processedHtml.replace("{{MAIN_LABEL1_COLOR_OPTIONS}}", generateColorOptions(settings.display.welcomeScreen.line1.color))
        processedHtml = processedHtml.replace("{{MAIN_LABEL2_TEXT}}", TextUtils.htmlEncode(settings.display.welcomeScreen.line2.text))
        processedHtml = processedHtml.replace("{{MAIN_LABEL2_SIZE}}", settings.display.welcomeScreen.line2.size.toInt().toString())
        processedHtml = processedHtml.replace("{{MAIN_LABEL2_COLOR_OPTIONS}}", generateColorOptions(settings.display.welcomeScreen.line2.color))

        processedHtml = processedHtml.replace("{{PRODUCT_NAME_SIZE}}", settings.display.productFound.productName.size.toInt().toString())
        processedHtml = processedHtml.replace("{{PRODUCT_NAME_COLOR_OPTIONS}}", generateColorOptions(settings.display.productFound.productName.color))
        processedHtml = processedHtml.replace("{{PRICE_LABEL_SIZE}}", settings.display.productFound.finalPrice.size.toInt().toString())
        processedHtml = processedHtml.replace("{{PRICE_LABEL_COLOR_OPTIONS}}", generateColorOptions(settings.display.productFound.finalPrice.color))

        // The discount suffix, from and to texts are free user text, so they are escaped like the
        // label texts above.
        processedHtml = processedHtml.replace("{{DISCOUNT_TEXT}}", TextUtils.htmlEncode(settings.display.productFound.discount.suffixText))
        processedHtml = processedHtml.replace("{{DISCOUNT_SIZE}}", settings.display.productFound.discount.suffixStyle.size.toInt().toString())
        processedHtml = processedHtml.replace("{{DISCOUNT_COLOR_OPTIONS}}", generateColorOptions(settings.display.productFound.discount.suffixStyle.color))
        processedHtml = processedHtml.replace("{{DISCOUNT_FROM_TEXT}}", TextUtils.htmlEncode(settings.display.productFound.discount.fromText))
        processedHtml = processedHtml.replace("{{DISCOUNT_TO_TEXT}}", TextUtils.htmlEncode(settings.display.productFound.discount.toText))
        processedHtml = processedHtml.replace("{{DISCOUNT_PRICE_STYLE_SIZE}}", settings.display.productFound.discount.priceLineStyle.size.toInt().toString())
        processedHtml = processedHtml.replace("{{DISCOUNT_PRICE_STYLE_COLOR_OPTIONS}}", generateColorOptions(settings.display.productFound.discount.priceLineStyle.color))

        // Unknown Product
        processedHtml = processedHtml.replace("{{UNKNOWN_LABEL1_TEXT}}", TextUtils.htmlEncode(settings.display.unknownProduct.line1.text))
        processedHtml = processedHtml.replace("{{UNKNOWN_LABEL1_SIZE}}", settings.display.unknownProduct.line1.size.toInt().toString())
        processedHtml = processedHtml.replace("{{UNKNOWN_LABEL1_COLOR_OPTIONS}}", generateColorOptions(settings.display.unknownProduct.line1.color))
        processedHtml = processedHtml.replace("{{UNKNOWN_LABEL2_TEXT}}", TextUtils.htmlEncode(settings.display.unknownProduct.line2.text))
        processedHtml = processedHtml.replace("{{UNKNOWN_LABEL2_SIZE}}", settings.display.unknownProduct.line2.size.toInt().toString())
        processedHtml = processedHtml.replace("{{UNKNOWN_LABEL2_COLOR_OPTIONS}}", generateColorOptions(settings.display.unknownProduct.line2.color))

        // Logo & Screensaver
        processedHtml = processedHtml.replace("{{LOGO_ENABLED_CHECKED}}", if (settings.logoAndScreensaver.logo.enabled) "checked" else "")
        processedHtml = processedHtml.replace("{{LOGO_SIZE}}", settings.logoAndScreensaver.logo.size.toInt().toString())
        processedHtml = processedHtml.replace("{{SCREENSAVER_ENABLED_CHECKED}}", if (settings.logoAndScreensaver.screensaver.enabled) "checked" else "")
        // generateEnumOptions infers the enum class from the type of the argument, so each call
        // lists the constants of that field's own enum.
        processedHtml = processedHtml.replace("{{SCREENSAVER_SOURCE_OPTIONS}}", generateEnumOptions(settings.logoAndScreensaver.screensaver.source))
        processedHtml = processedHtml.replace("{{SMB_PATH}}", TextUtils.htmlEncode(settings.logoAndScreensaver.screensaver.networkShare.path))
        processedHtml = processedHtml.replace("{{SMB_USER}}", TextUtils.htmlEncode(settings.logoAndScreensaver.screensaver.networkShare.username))
        // The stored share password is written back into the page as an escaped attribute value,
        // the same as the username.
        processedHtml = processedHtml.replace("{{SMB_PASS}}", TextUtils.htmlEncode(settings.logoAndScreensaver.screensaver.networkShare.password))

        // Connection Settings
        processedHtml = processedHtml.replace("{{CONNECTION_OPTIONS}}", generateEnumOptions(settings.connection.type))
        processedHtml = processedHtml.replace("{{IQOM_IP}}", TextUtils.htmlEncode(settings.connection.iqomRetailStudio.ip))
        // Numeric values go in through toString with no escaping, since digits and signs carry no
        // HTML meaning.
        processedHtml = processedHtml.replace("{{IQOM_PORT}}", settings.connection.iqomRetailStudio.port.toString())
        processedHtml = processedHtml.replace("{{SQL_IP}}", TextUtils.htmlEncode(settings.connection.sql.serverIp))
        processedHtml = processedHtml.replace("{{SQL_PORT_NUMBER}}", settings.connection.sql.port.toString())
        processedHtml = processedHtml.replace("{{SQL_DB_NAME}}", TextUtils.htmlEncode(settings.connection.sql.databaseName))
        processedHtml = processedHtml.replace("{{SQL_USER}}", TextUtils.htmlEncode(settings.connection.sql.username))
        processedHtml = processedHtml.replace("{{SQL_PASS}}", TextUtils.htmlEncode(settings.connection.sql.password))
        // The SQL column names and clauses are only HTML-escaped for display here; nothing in this
        // method checks or changes them as SQL.
        processedHtml = processedHtml.replace("{{SQL_SELECT_PROD_NAME}}", TextUtils.htmlEncode(settings.connection.sql.query.productNameColumn))
        processedHtml = processedHtml.replace("{{SQL_SELECT_RETAIL_PRICE}}", TextUtils.htmlEncode(settings.connection.sql.query.retailPriceColumn))
        processedHtml = processedHtml.replace("{{SQL_SELECT_INITIAL_PRICE}}", TextUtils.htmlEncode(settings.connection.sql.query.initialPriceColumn))
        processedHtml = processedHtml.replace("{{SQL_FROM_CLAUSE}}", TextUtils.htmlEncode(settings.connection.sql.query.fromClause))
        processedHtml = processedHtml.replace("{{SQL_WHERE_BARCODE_COLUMN}}", TextUtils.htmlEncode(settings.connection.sql.query.barcodeColumn))
        processedHtml = processedHtml.replace("{{CSA_FARMAKON_IP}}", TextUtils.htmlEncode(settings.connection.csaFarmakon.ip))
        processedHtml = processedHtml.replace("{{CSA_FARMAKON_PORT}}", settings.connection.csaFarmakon.port.toString())
        processedHtml = processedHtml.replace("{{CSA_FARMAKON_BARCODE_TYPE_OPTIONS}}", generateEnumOptions(settings.connection.csaFarmakon.barcodeType))
        processedHtml = processedHtml.replace("{{LAVINET_IP}}", TextUtils.htmlEncode(settings.connection.lavinet.ip))
        processedHtml = processedHtml.replace("{{LAVINET_PORT}}", settings.connection.lavinet.port.toString())
        processedHtml = processedHtml.replace("{{PYLON_IP}}", TextUtils.htmlEncode(settings.connection.pylon.ip))
        processedHtml = processedHtml.replace("{{PYLON_PORT}}", settings.connection.pylon.port.toString())

        // Timings & Security
        processedHtml = processedHtml.replace("{{IDLE_TIME_MINUTES}}", settings.timingsAndAdvanced.timings.idleTimeMinutes.toString())
        processedHtml = processedHtml.replace("{{SS_IMG_DUR_SEC}}", settings.timingsAndAdvanced.timings.screensaverImageDurationSeconds.toString())
        processedHtml = processedHtml.replace("{{PROD_DISP_DUR_SEC}}", settings.timingsAndAdvanced.timings.productDisplayDurationSeconds.toString())
        processedHtml = processedHtml.replace("{{TCP_TIMEOUT_MS}}", settings.timingsAndAdvanced.timings.tcpTimeoutMs.toString())
        processedHtml = processedHtml.replace("{{HTTP_TIMEOUT_MS}}", settings.timingsAndAdvanced.timings.httpTimeoutMs.toString())
        processedHtml = processedHtml.replace("{{SQL_TIMEOUT_SECONDS}}", settings.timingsAndAdvanced.timings.sqlTimeoutSeconds.toString())
        // Same enum-to-options path as the connection type, so the options appear in the
        // declaration order of the sync interval enum.
        processedHtml = processedHtml.replace("{{SYNC_INTERVAL_OPTIONS}}", generateEnumOptions(settings.timingsAndAdvanced.timings.syncInterval))
        processedHtml = processedHtml.replace("{{CACHE_ENABLED_CHECKED}}", if (settings.timingsAndAdvanced.caching.enabled) "checked" else "")
        processedHtml = processedHtml.replace("{{CACHE_MAX_ENTRIES}}", settings.timingsAndAdvanced.caching.maxEntries.toString())
        processedHtml = processedHtml.replace("{{CACHE_TTL_MINUTES}}", settings.timingsAndAdvanced.caching.ttlMinutes.toString())
        // This is the last replacement; any {{...}} token in the template that has no line in this
        // method is still present in the returned page.
        processedHtml = processedHtml.replace("{{UNLOCK_PASSWORD}}", TextUtils.htmlEncode(settings.timingsAndAdvanced.security.unlockPassword))

        // The result keeps the template's layout; only placeholder tokens have been changed.
        return processedHtml
    }

    /**
     * Lists every entry of the screensaver directory, with no filter on file type, so
     * subdirectories also show up. Entries are sorted by name with case-sensitive String ordering,
     * so "B.jpg" comes before "a.jpg". The blocks are joined with no separator, and each carries
     * the indentation of the raw string because trimIndent is not applied.
     */
    fun generateScreensaverImageListHtml(context: Context): String {
        // The directory is looked up again on every call, so the list reflects deletions made
        // since the last page load.
        val screensaverDir = FileUtils.getScreensaverDirectory(context)
        // listFiles() returns null when the directory is missing or cannot be read; then, and for
        // an empty directory, the placeholder is shown.
        val imageFiles = screensaverDir.listFiles()?.sortedBy { it.name }?.ifEmpty { null } ?: return "<p>No local images found.</p>"

        // The file name is URL-encoded for the query string, so a space becomes "+", and
        // HTML-escaped separately where it appears as text. In the confirm() script it is a quoted
        // script string first, then HTML-escaped, as the attribute is decoded before it runs.
        return imageFiles.joinToString(separator = "") { file ->
            val encodedFileName = URLEncoder.encode(file.name, "UTF-8")
            """
            <div class="image-list-item">
                <p>${Html.escapeHtml(file.name)}</p>
                <a href="/delete_image?filename=$encodedFileName" onclick="return confirm(${TextUtils.htmlEncode(JSONObject.quote("Delete ${file.name}?"))});" class="delete-link">Delete</a>
            </div>
            """
        }
    }

    /**
     * Emits one option per LabelColor entry in declaration order, joined by newlines. Because enum
     * equality is identity, exactly one entry is marked selected. For a selected RED the result is
     * <option value="RED" selected>RED</option>, while the others get an empty slot such as
     * <option value="BLUE" >BLUE</option>.
     */
    private fun generateColorOptions(selectedColor: LabelColor): String {
        // The value and the visible text are both the raw constant name, so underscores stay
        // visible here, unlike in generateEnumOptions.
        return LabelColor.entries.joinToString("\n") {
            val selected = if (it == selectedColor) "selected" else ""
            "<option value=\"${it.name}\" $selected>${it.name}</option>"
        }
    }

    /**
     * enumValues<T>() needs the concrete enum class, which is only available through a reified
     * type parameter, and that requires the function to be inline.
     */
    private inline fun <reified T : Enum<T>> generateEnumOptions(selectedValue: T): String {
        // The value attribute keeps the exact constant name, while the label swaps underscores for
        // spaces. A constant named A_B therefore shows as "A B" but is submitted as A_B.
        return enumValues<T>().joinToString("\n") {
            // An empty string still leaves a space before ">", which HTML ignores; only the match
            // gets the boolean selected attribute.
            val selected = if (it == selectedValue) "selected" else ""
            "<option value=\"${it.name}\" $selected>${it.name.replace("_", " ")}</option>"
        }
    }
}

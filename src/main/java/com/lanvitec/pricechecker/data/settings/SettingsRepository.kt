package com.lanvitec.pricechecker.data.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Repository for persisting and loading application settings via JSON serialization.
 *
 * Uses a SharedPreferences file named "price_checker_settings" and stores the entire
 * [AppSettings] tree as a single JSON string under the key "settings_json".
 */
class SettingsRepository(context: Context) {

    /**
     * Renaming either constant orphans existing saved data, and loadSettings then returns
     * defaults.
     */
    private companion object {
        const val PREFS_NAME = "price_checker_settings"
        const val KEY_SETTINGS_JSON = "settings_json"
    }

    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Unknown keys are skipped, so JSON with extra fields still decodes. Null for non-null fields
     * and unknown enum names fall back to property defaults via coerceInputValues.
     */
    private val json: Json = Json {
        isLenient = true
        ignoreUnknownKeys = true
        prettyPrint = true
        coerceInputValues = true
    }

    /**
     * Load persisted settings. Returns default [AppSettings] if none are saved
     * or if deserialization fails.
     */
    fun loadSettings(): AppSettings {
        // With no saved key, for example on first launch, defaults are used and nothing is
        // written.
        val jsonString = sharedPrefs.getString(KEY_SETTINGS_JSON, null) ?: return AppSettings()
        return try {
            // A failed decode does not overwrite the stored string. It stays until the next save
            // replaces it.
            json.decodeFromString<AppSettings>(jsonString)
        } catch (e: Exception) {
            // On corrupted data reset to defaults
            AppSettings()
        }
    }

    /**
     * Persist the given [settings] to SharedPreferences as JSON.
     */
    fun saveSettings(settings: AppSettings) {
        val jsonString = json.encodeToString(settings)
        // edit defaults to apply(), so the disk write is asynchronous and failures are not
        // reported here.
        sharedPrefs.edit { putString(KEY_SETTINGS_JSON, jsonString) }
    }
}

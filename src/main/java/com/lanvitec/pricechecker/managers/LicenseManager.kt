/*
 * Stores a per-install device ID and the license state in encrypted shared preferences. It checks
 * activation keys offline against a hash derived from that ID. initialize must run before any
 * other call, because every public method reads encryptedPrefs, a lateinit property that throws if
 * it is unset. The device ID is created on first request and reused afterwards. activateLicense
 * normalizes the entered key, recomputes the expected eight-character key from the device ID and a
 * fixed string through SHA-256, and stores the licensed flag only when they match.
 */
package com.lanvitec.pricechecker.managers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.MessageDigest

object LicenseManager {
    private const val PREFS_NAME = "license_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_IS_LICENSED = "is_licensed"
    private const val KEY_LICENSE_KEY = "license_key"
    private const val SECRET_KEY = "LICENSE_SECRET_PLACEHOLDER"

    private lateinit var encryptedPrefs: SharedPreferences

    fun initialize(context: Context) {
        // Alias of an AES-256-GCM master key in the Android keystore, created on first use and
        // reused afterwards.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        // Preference names use deterministic AES256-SIV so the same name always maps to the same
        // stored entry, while values use AES256-GCM.
        encryptedPrefs = EncryptedSharedPreferences.create(
            PREFS_NAME,
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun getDeviceId(): String {
        // Null when no ID has been stored yet, which includes the time after clearAllData.
        var deviceId = encryptedPrefs.getString(KEY_DEVICE_ID, null)
        if (deviceId == null) {
            // Generate a 16-character device ID
            deviceId = generateShortId(16)
            // apply writes to disk asynchronously, but the in-memory preferences return the new ID
            // to later calls at once.
            encryptedPrefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        }
        return deviceId
    }

    // Characters excluding similar-looking ones (I, 1, O, 0)
    private const val CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    /**
     * Each character is drawn independently from the 32-symbol CHARS set, giving 32^16 possible
     * IDs; nothing prevents two installs from drawing the same one.
     */
    private fun generateShortId(length: Int): String {
        return (1..length)
            .map { CHARS.random() }
            .joinToString("")
    }

    fun isLicensed(): Boolean {
        return encryptedPrefs.getBoolean(KEY_IS_LICENSED, false)
    }

    fun activateLicense(licenseKey: String): Boolean {
        return try {
            val deviceId = getDeviceId()
            // Spaces and dashes are dropped and letters uppercased, so "ab3d-ef7h" becomes
            // "AB3DEF7H"; any other character is kept and makes the length check or the comparison
            // fail.
            val cleanLicenseKey = licenseKey.replace(" ", "").replace("-", "").uppercase()
            
            Log.d("LicenseManager", "Activating license:")
            Log.d("LicenseManager", "Device ID: $deviceId")
            Log.d("LicenseManager", "Expected length: 8, actual: ${cleanLicenseKey.length}")
            
            // The length check short-circuits, so a key that is not exactly eight characters is
            // never hashed.
            if (cleanLicenseKey.length == 8 && validateLicenseKey(deviceId, cleanLicenseKey)) {
                Log.d("LicenseManager", "License validated successfully!")
                // Both the flag and the accepted key are stored, but isLicensed reads only the
                // flag.
                encryptedPrefs.edit()
                    .putBoolean(KEY_IS_LICENSED, true)
                    .putString(KEY_LICENSE_KEY, cleanLicenseKey)
                    .apply()
                true
            } else {
                Log.d("LicenseManager", "License validation failed")
                false
            }
        } catch (e: Exception) {
            Log.e("LicenseManager", "Exception during activation", e)
            e.printStackTrace()
            false
        }
    }

    private fun validateLicenseKey(deviceId: String, licenseKey: String): Boolean {
        return try {
            val expectedLicenseKey = generateLicenseKey(deviceId)
            // Both sides are already uppercase at this point, since the input was uppercased and
            // CHARS holds only digits and capitals.
            val matches = licenseKey.equals(expectedLicenseKey, ignoreCase = true)
            Log.d("LicenseManager", "Keys match: $matches")
            matches
        } catch (e: Exception) {
            Log.e("LicenseManager", "Exception during validation", e)
            e.printStackTrace()
            false
        }
    }

    private fun generateLicenseKey(deviceId: String): String {
        val input = deviceId + SECRET_KEY
        val digest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray encodes the string as UTF-8 by default.
        val hash = digest.digest(input.toByteArray())

        // Use the same character set as the device ID
        val result = StringBuilder()
        for (i in 0 until 8) {
            // Each of the first eight hash bytes is made unsigned (0..255) and reduced modulo 32;
            // a byte of -1 becomes 255, index 31, which is Z. Because 256 divides evenly by 32,
            // each symbol is equally likely.
            val index = (hash[i].toInt() and 0xFF) % CHARS.length
            result.append(CHARS[index])
        }
        return result.toString()
    }

    fun resetLicense() {
        // The device ID is kept, so the same key validates again if it is re-entered after a
        // reset.
        encryptedPrefs.edit()
            .putBoolean(KEY_IS_LICENSED, false)
            .remove(KEY_LICENSE_KEY)
            .apply()
    }

    // Formats the device ID as four dash-separated groups
    fun getFormattedDeviceId(): String {
        val deviceId = getDeviceId()
        // Expects the 16-character ID that generateShortId produces; a shorter stored value would
        // make substring throw.
        return "${deviceId.substring(0, 4)}-${deviceId.substring(4, 8)}-${deviceId.substring(8, 12)}-${deviceId.substring(12, 16)}"
    }

    // Clears all stored license data
    fun clearAllData() {
        // This also removes the device ID, so the next getDeviceId call generates a new one and
        // keys issued for the old ID no longer match.
        encryptedPrefs.edit().clear().apply()
    }
}

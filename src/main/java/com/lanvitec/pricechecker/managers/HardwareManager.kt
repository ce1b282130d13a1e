/*
 * Checks whether the hardware matches an allow-list: whether any attached USB device carries an
 * allowed vendor and product ID pair, and whether the device model string is allowed. Each check
 * logs its result. Instances come only from the companion getInstance, which keeps the application
 * context, so the singleton holds no activity. logHardwareStartupInfo runs both checks in turn,
 * which also writes each check's detailed log lines.
 */
package com.lanvitec.pricechecker.managers

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build
import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.database.LogManager

class HardwareManager private constructor(private val context: Context) {

    fun isScannerAuthorized(): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Snapshot of the currently attached devices; the map is keyed by device name and only its
        // values are used.
        val deviceList = usbManager.deviceList.values

        if (deviceList.isEmpty()) {
            LogManager.info("HardwareManager", "No USB devices connected.")
            return false
        }

        LogManager.info("HardwareManager", "Connected USB devices:")
        for (device in deviceList) {
            LogManager.info("HardwareManager", "Detected device: Vendor ID = ${device.vendorId}, Product ID = ${device.productId}, Name = ${device.deviceName}")
        }

        // True when at least one attached device matches at least one allowed pair, with both IDs
        // matching the same pair; a device with an allowed vendor ID but a different product ID
        // fails.
        val isAuthorized = deviceList.any { device ->
            AppDefaults.ALLOWED_USB_COMBINATIONS.any { (vendorId, productId) ->
                device.vendorId == vendorId && device.productId == productId
            }
        }

        if (isAuthorized) {
            LogManager.info("HardwareManager", "Authorized scanner is connected.")
        } else {
            LogManager.info("HardwareManager", "Authorized scanner NOT found.")
        }

        return isAuthorized
    }

    fun isDeviceAuthorized(): Boolean {
        // Exact, case-sensitive match of Build.MODEL against the allowed model list.
        return AppDefaults.ALLOWED_DEVICE_MODELS.contains(Build.MODEL)
    }
    
    fun isDeviceAuthorizedWithLogging(): Boolean {
        val isAuthorized = isDeviceAuthorized()
        if (isAuthorized) {
            LogManager.info("HardwareManager", "Device: Authorized (${Build.MODEL})")
        } else {
            LogManager.error("HardwareManager", "Device: Unauthorized (${Build.MODEL})")
        }
        return isAuthorized
    }

    fun logHardwareStartupInfo() {
        // isScannerAuthorized also logs every detected device, so the startup log holds the device
        // list followed by this summary line.
        if (isScannerAuthorized()) {
            LogManager.info("HardwareManager", "USB scanner: Authorized")
        } else {
            LogManager.error("HardwareManager", "USB scanner: Unauthorized")
        }

        // The device result is logged twice: once inside isDeviceAuthorizedWithLogging with the
        // model name, then here as a summary.
        if (isDeviceAuthorizedWithLogging()) {
            LogManager.info("HardwareManager", "Device: Authorized")
        } else {
            LogManager.error("HardwareManager", "Device: Unauthorized")
        }
    }

    companion object {
        /**
         * Volatile makes a write from one thread visible to threads that read it outside the
         * synchronized block.
         */
        @Volatile
        private var INSTANCE: HardwareManager? = null

        fun getInstance(context: Context): HardwareManager {
            // The fast path returns an existing instance without locking; otherwise a new one is
            // built while holding the companion object's lock.
            return INSTANCE ?: synchronized(this) {
                HardwareManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}

/*
 * Finds the device's non-loopback IPv4 addresses by walking every network interface and sorting
 * each address into an Ethernet or a Wi-Fi slot by interface name. getDeviceIpAddress returns one
 * address for display and prefers Ethernet. logNetworkStartupInfo logs both slots and adds an
 * error line when neither is set. Both functions repeat the same scan and catch exceptions from
 * it, reporting them through LogManager instead of passing them to the caller.
 */
package com.lanvitec.pricechecker.managers

import com.lanvitec.pricechecker.database.LogManager
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    fun getDeviceIpAddress(): String {
        try {
            var ethIp: String? = null
            var wifiIp: String? = null
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement()
                    // IPv6 and loopback addresses are skipped, so an interface that has only IPv6
                    // addresses leaves its slot empty.
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        // Matching is by substring of the interface name, so "eth0" fills the
                        // Ethernet slot and "wlan0" the Wi-Fi slot; interfaces whose names contain
                        // neither are ignored.
                        if (networkInterface.name.contains("eth", ignoreCase = true)) {
                            // A later matching address overwrites an earlier one, so when there
                            // are several, the last one enumerated is kept.
                            ethIp = inetAddress.hostAddress
                        } else if (networkInterface.name.contains("wlan", ignoreCase = true)) {
                            wifiIp = inetAddress.hostAddress
                        }
                    }
                }
            }
            // Prefer Ethernet over Wi-Fi
            return ethIp ?: wifiIp ?: "Not Connected"
        } catch (e: Exception) {
            LogManager.error("NetworkUtils", "Error getting IP address: ${e.message}")
        }
        // Reached only when the scan throws, so the caller gets the text "Error" in place of an
        // address.
        return "Error"
    }

    // Logs the Ethernet and Wi-Fi addresses
    fun logNetworkStartupInfo() {
        try {
            var ethIp: String? = null
            var wifiIp: String? = null
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        if (networkInterface.name.contains("eth", ignoreCase = true)) {
                            ethIp = inetAddress.hostAddress
                        } else if (networkInterface.name.contains("wlan", ignoreCase = true)) {
                            wifiIp = inetAddress.hostAddress
                        }
                    }
                }
            }
            LogManager.info("NetworkUtils", "Ethernet IP: ${ethIp ?: "Disconnected"}")
            LogManager.info("NetworkUtils", "Wi-Fi IP: ${wifiIp ?: "Disconnected"}")
            // Both slots stay empty even when a connection exists on an interface whose name
            // contains neither "eth" nor "wlan", so this error can also appear in that case.
            if (ethIp == null && wifiIp == null) {
                LogManager.error("NetworkUtils", "Network Error: No active Ethernet or Wi-Fi connection.")
            }
        } catch (e: Exception) {
            LogManager.error("NetworkUtils", "Could not read network interfaces: ${e.message}")
        }
    }
}

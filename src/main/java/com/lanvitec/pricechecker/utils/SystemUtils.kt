/*
 * Reports device details: the installed version name, falling back to "N/A" when the package
 * lookup fails or no name is set, and the IP address taken from NetworkUtils.
 */
package com.lanvitec.pricechecker.utils

import android.content.Context
import android.content.pm.PackageManager
import com.lanvitec.pricechecker.managers.NetworkUtils

object SystemUtils {

    fun getAppVersion(context: Context): String {
        var version = "N/A"
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionName ?: "N/A"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    fun getDeviceIpAddress(): String {
        return NetworkUtils.getDeviceIpAddress()
    }
}

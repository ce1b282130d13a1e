/*
 * Keeps one process-wide holder for a SettingsWebServer on the AppDefaults port, creating the
 * server on the first start and reusing that object afterward. The isRunning flag and the server's
 * own isAlive are combined in isServerRunning, which start, getStatus and getServerUrl all
 * consult. start and stop catch exceptions, log them through LogManager and update the flag.
 */
package com.lanvitec.pricechecker.managers

import android.content.Context
import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.web.SettingsWebServer

class WebServerManager private constructor(private val context: Context) {
    private var webServer: SettingsWebServer? = null
    private var isRunning = false
    companion object {
        @Volatile
        private var instance: WebServerManager? = null
        fun getInstance(context: Context): WebServerManager {
            return instance ?: synchronized(this) {
                // Double-checked locking on the volatile field creates at most one instance,
                // holding the application context rather than the caller's.
                instance ?: WebServerManager(context.applicationContext).also { instance = it }
            }
        }
    }
    fun start() {
        // The flag alone is not trusted: a server that died on its own is started again.
        if (isServerRunning()) {
            LogManager.debug("WebServerManager", "Web server already running")
            return
        }
        try {
            // After stop the same server object is kept, so a later start restarts it instead of
            // building a new one.
            if (webServer == null) {
                webServer = SettingsWebServer(context, AppDefaults.WEB_SERVER_PORT)
                LogManager.info("WebServerManager", "Web server initialized on port ${AppDefaults.WEB_SERVER_PORT}")
            }
            webServer?.let { server ->
                if (!server.isAlive) {
                    server.start()
                    isRunning = true
                    LogManager.info("WebServerManager", "Web server started successfully")
                } else {
                    // A server alive while the flag was false only has its flag restored.
                    isRunning = true
                    LogManager.debug("WebServerManager", "Web server was already alive")
                }
            }
        } catch (e: Exception) {
            LogManager.error("WebServerManager", "Failed to start web server: ${e.message}")
            isRunning = false
        }
    }
    fun stop() {
        try {
            webServer?.stop()
            // Skipped if stop throws, so the flag then stays as it was.
            isRunning = false
            LogManager.info("WebServerManager", "Web server stopped")
        } catch (e: Exception) {
            LogManager.error("WebServerManager", "Error stopping web server: ${e.message}")
        }
    }
    fun getStatus(): String {
        return when {
            // The flag alone is not trusted because the server may have died.
            isServerRunning() -> "Web server running on port ${AppDefaults.WEB_SERVER_PORT}"
            webServer != null -> "Web server stopped"
            else -> "Web server not initialized"
        }
    }
    fun isServerRunning(): Boolean {
        // If isRunning is true but the server has died, isAlive is false and this returns false.
        return isRunning && webServer?.isAlive == true
    }
    fun getServerUrl(): String? {
        return if (isServerRunning()) {
            val ip = NetworkUtils.getDeviceIpAddress()
            // When NetworkUtils reports one of these two strings, the URL falls back to localhost.
            if (ip != "Not Connected" && ip != "Error") {
                "http://$ip:${AppDefaults.WEB_SERVER_PORT}"
            } else {
                "http://localhost:${AppDefaults.WEB_SERVER_PORT}"
            }
        } else {
            null
        }
    }
}

/*
 * Runs one cancellable countdown on the supplied coroutine scope that calls a callback once the
 * configured product display time has passed. It also builds the idle status text for the current
 * connection setting. Starting a new countdown cancels the one held before it, so this manager
 * keeps only one pending expiry job. The duration and the message are read from SettingsManager at
 * the moment each call runs, so changed settings apply to the next countdown or message.
 */
package com.lanvitec.pricechecker.managers

import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.types.ConnectionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DisplayTimerManager(private val scope: CoroutineScope) {
    private var displayTimer: Job? = null

    fun startAutoClearTimer(onTimeExpired: () -> Unit) {
        displayTimer?.cancel()
        
        displayTimer = scope.launch {
            // Seconds are converted to milliseconds as a Long when the coroutine starts, so 10
            // seconds gives 10000 ms; zero or a negative value makes delay return at once.
            val duration = SettingsManager.productDisplayDurationSeconds * 1000L
            delay(duration)
            // Reached only if the job was not cancelled during the delay; the callback runs in the
            // scope's own context.
            onTimeExpired()
        }
    }

    fun cancelTimer() {
        displayTimer?.cancel()
    }

    fun getIdleMessage(): String {
        // The when is used as an expression over the enum, so a new ConnectionType value will not
        // compile until a branch is added here.
        return when (SettingsManager.connectionType) {
            ConnectionType.IQOM_RETAIL_STUDIO -> "Ready to scan."
            ConnectionType.SQL_SERVER -> "Ready for SQL query."
            ConnectionType.CSA_FARMAKON -> {
                val service = SettingsManager.settings.value.connection.csaFarmakon
                "Connected to ${service.ip}:${service.port}. Ready to Scan."
            }
            ConnectionType.LAVINET -> {
                val service = SettingsManager.settings.value.connection.lavinet
                "Connected to ${service.ip}:${service.port}. Ready to Scan."
            }
            ConnectionType.PYLON -> {
                val service = SettingsManager.settings.value.connection.pylon
                "Connected to ${service.ip}:${service.port}. Ready to Scan."
            }
        }
    }
}

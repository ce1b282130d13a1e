/*
 * Routes barcode lookups to one of five backends, chosen by the connection type in
 * SettingsManager, and publishes readable connection status and debug text as StateFlows. On
 * construction it starts collecting the settings flow. The first value, and each later value with
 * a different type, triggers connect(). When the type changes, disconnect() runs first. IQom and
 * SQL modes are marked ready at once, while CSA Farmakon, Lavinet and Pylon connect in a coroutine
 * and update status from the returned Result. queryProduct reads SettingsManager.connectionType at
 * call time, not the tracked currentConnectionType.
 */
package com.lanvitec.pricechecker.managers

import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.network.CsaFarmakonManager
import com.lanvitec.pricechecker.network.IqomRetailStudioManager
import com.lanvitec.pricechecker.network.LavinetManager
import com.lanvitec.pricechecker.network.PylonManager
import com.lanvitec.pricechecker.network.SqlConnectionManager
import com.lanvitec.pricechecker.utils.SystemUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Both the connect coroutines and the settings collector run in scope, so cancelling it stops
 * reconnection on settings changes.
 */
class ConnectionManager(private val scope: CoroutineScope) {

	private val csaFarmakonManager = CsaFarmakonManager(scope)
	private val lavinetManager = LavinetManager(scope)
	private val pylonManager = PylonManager(scope)

	private val _connectionStatus = MutableStateFlow("Initializing...")
	val connectionStatus: StateFlow<String> = _connectionStatus.asStateFlow()

	private val _debugMessage = MutableStateFlow("Ready.")
	val debugMessage: StateFlow<String> = _debugMessage.asStateFlow()

	/**
	 * Stays null until the collector handles its first settings value, and is used only to tell
	 * the first run from a type change.
	 */
	private var currentConnectionType: ConnectionType? = null

	/**
	 * Read once at construction, and never refreshed afterwards.
	 */
	val ipAddress: String = SystemUtils.getDeviceIpAddress()

	init {
		// Nothing calls connect() directly at startup; the first collected settings value does it.
		observeSettings()
	}

	/**
	 * Returns at once in every branch; for the three socket-style backends the final status
	 * arrives later from the launched coroutine.
	 */
	fun connect() {
		val connectionType = SettingsManager.connectionType

		when (connectionType) {
			ConnectionType.IQOM_RETAIL_STUDIO -> {
				// No persistent connection is opened here; only the target is logged
				val settings = SettingsManager.settings.value.connection.iqomRetailStudio
				LogManager.info(
					"ConnectionManager",
					"IQom Retail Studio Mode: Ready for HTTP requests to ${settings.ip}:${settings.port}"
				)
				_connectionStatus.value = "Ready (IQom Retail Studio)"
				_debugMessage.value = "Ready to scan."
			}
			ConnectionType.SQL_SERVER -> {
				LogManager.info("ConnectionManager", "SQL Server Mode: Ready for queries.")
				_connectionStatus.value = "Ready (SQL Server)"
				_debugMessage.value = "Ready to scan."
			}
			ConnectionType.CSA_FARMAKON -> {
				LogManager.info("ConnectionManager", "CSA Farmakon Mode: Connecting...")
				_connectionStatus.value = "Connecting (CSA Farmakon)..."
				// Status reads "Connecting (CSA Farmakon)..." until connect() returns; a failure
				// whose exception has no message shows "Connection error: null".
				scope.launch {
					val result = csaFarmakonManager.connect()
					if (result.isSuccess) {
						_connectionStatus.value = "Connected (CSA Farmakon)"
						_debugMessage.value = "Ready to scan."
					} else {
						_connectionStatus.value = "Connection Failed (CSA Farmakon)"
						_debugMessage.value = "Connection error: ${result.exceptionOrNull()?.message}"
					}
				}
			}
			ConnectionType.LAVINET -> {
				LogManager.info("ConnectionManager", "Lavinet Mode: Connecting...")
				_connectionStatus.value = "Connecting (Lavinet)..."
				scope.launch {
					val result = lavinetManager.connect()
					if (result.isSuccess) {
						_connectionStatus.value = "Connected (Lavinet)"
						_debugMessage.value = "Ready to scan."
					} else {
						_connectionStatus.value = "Connection Failed (Lavinet)"
						_debugMessage.value = "Connection error: ${result.exceptionOrNull()?.message}"
					}
				}
			}
			ConnectionType.PYLON -> {
				LogManager.info("ConnectionManager", "Pylon Mode: Connecting...")
				_connectionStatus.value = "Connecting (Pylon)..."
				scope.launch {
					val result = pylonManager.connect()
					if (result.isSuccess) {
						_connectionStatus.value = "Connected (Pylon)"
						_debugMessage.value = "Ready to scan."
					} else {
						_connectionStatus.value = "Connection Failed (Pylon)"
						_debugMessage.value = "Connection error: ${result.exceptionOrNull()?.message}"
					}
				}
			}
		}
	}

	/**
	 * Passes the backend Result through unchanged and does not check connectionStatus first.
	 */
	suspend fun queryProduct(barcode: String): Result<ProductInfo> {
		return when (SettingsManager.connectionType) {
			ConnectionType.IQOM_RETAIL_STUDIO -> {
				LogManager.info("IqomRetailStudio", "Barcode sent: $barcode")
				IqomRetailStudioManager.getProductInfo(barcode)
			}
			ConnectionType.SQL_SERVER -> {
				LogManager.info("SQL", "Barcode sent: $barcode")
				SqlConnectionManager.getProductInfo(barcode)
			}
			ConnectionType.CSA_FARMAKON -> {
				LogManager.info("CsaFarmakon", "Barcode sent: $barcode")
				csaFarmakonManager.queryProduct(barcode)
			}
			ConnectionType.LAVINET -> {
				LogManager.info("Lavinet", "Barcode sent: $barcode")
				lavinetManager.queryProduct(barcode)
			}
			ConnectionType.PYLON -> {
				LogManager.info("Pylon", "Barcode sent: $barcode")
				pylonManager.queryProduct(barcode)
			}
		}
	}

	private fun observeSettings() {
		SettingsManager.settings
			.onEach { settings ->
				val newConnectionType = settings.connection.type
				// Example: a first value of SQL_SERVER gives isFirstRun true, so it connects
				// without disconnecting; a later SQL_SERVER value is ignored even if other
				// connection fields changed; a later PYLON value disconnects, then reconnects.
				val isFirstRun = currentConnectionType == null
				val connectionChanged = isFirstRun || (currentConnectionType != newConnectionType)

				if (connectionChanged) {
					if (isFirstRun) {
						LogManager.info("ConnectionManager", "Initial connection setup: Type: $newConnectionType")
					} else {
						LogManager.info("ConnectionManager", "Connection type changed: $currentConnectionType -> $newConnectionType. Reconnecting...")
						disconnect()
					}
					// Recorded before connect() so the next emission compares against the new
					// type.
					currentConnectionType = newConnectionType
					connect()
				}
			}
			.launchIn(scope)
	}

	/**
	 * Closes all three stateful managers whatever the current type, and leaves debugMessage as it
	 * was.
	 */
	fun disconnect() {
		csaFarmakonManager.disconnect()
		lavinetManager.disconnect()
		pylonManager.disconnect()
		_connectionStatus.value = "Disconnected"
		LogManager.info("ConnectionManager", "All connections disconnected")
	}
}

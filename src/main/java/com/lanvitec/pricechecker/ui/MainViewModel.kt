/*
 * Holds the state of a price-checker screen: a scanned barcode becomes a product lookup that goes
 * through a cache, with a connection query as the fallback, and every value the screen shows is
 * published as one immutable state flow. During init, flows for settings, connection status, debug
 * messages and screensaver state are collected into that state. A scan sets a loading flag, starts
 * a timeout job and launches the lookup. A success, a failure or the timeout each clears loading
 * and starts an auto-clear timer that restores the idle message. The fields for the last barcode,
 * the request start time and the timeout job link these steps.
 */
package com.lanvitec.pricechecker.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.AppDatabase
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.managers.CacheManager
import com.lanvitec.pricechecker.managers.ConnectionManager
import com.lanvitec.pricechecker.managers.DisplayTimerManager
import com.lanvitec.pricechecker.managers.ScreensaverManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built at declaration, so it exists before the init block runs; the other three managers have
     * no initializer and are assigned in init before any observer starts.
     */
    private val connectionManager = ConnectionManager(viewModelScope)
    private val screensaverManager: ScreensaverManager
    private val cacheManager: CacheManager
    private val displayTimerManager: DisplayTimerManager

    /**
     * Only this class writes the state; the screen reads the read-only view below, and each change
     * replaces the whole value through copy.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Lets a timeout job tell whether its own scan is still the pending one; the auto-clear timer
     * resets it to null.
     */
    private var lastProcessedBarcode: String? = null
    /**
     * Wall-clock millis at the moment of the scan; a reply at start+1200 is logged as a response
     * time of 1200ms.
     */
    private var requestStartTime: Long = 0
    /**
     * Holds at most one live timeout, because each new scan cancels the previous one before it
     * replaces it.
     */
    private var tcpTimeoutJob: Job? = null

    init {
        // Initialize managers
        screensaverManager = ScreensaverManager(application, viewModelScope)
        cacheManager = CacheManager(AppDatabase.getDatabase(application).productCacheDao())
        displayTimerManager = DisplayTimerManager(viewModelScope)

        LogManager.info("MainViewModel", "ViewModel initialized.")
        screensaverManager.start()

        // Clear cache if disabled in settings
        viewModelScope.launch {
            cacheManager.clearIfDisabled()
        }

        // Observe changes from SettingsManager
        observeSettings()
        // Observe connection status from ConnectionManager
        observeConnection()
        // Observe screensaver status and images
        observeScreensaver()
    }

    private fun observeSettings() {
        // Collects until viewModelScope is cancelled; every emission rewrites all settings-driven
        // fields at once.
        SettingsManager.settings.onEach { settings ->
            // Update UI state with new settings
            updateUIFromSettings(settings)
        }.launchIn(viewModelScope)
    }
    
    private fun observeConnection() {
        connectionManager.connectionStatus.onEach { status ->
            _uiState.update { it.copy(connectionStatus = status) }
        }.launchIn(viewModelScope)

        // Debug messages from the connection are shown as the status message
        connectionManager.debugMessage.onEach { message ->
            _uiState.update { it.copy(debugMessage = message) }
        }.launchIn(viewModelScope)
    }

    private fun observeScreensaver() {
        screensaverManager.isActive.onEach { isActive ->
            _uiState.update { it.copy(isScreensaverActive = isActive) }
        }.launchIn(viewModelScope)
        
        screensaverManager.images.onEach { images ->
            _uiState.update { it.copy(screensaverImages = images) }
        }.launchIn(viewModelScope)
    }

    /**
     * The IP address is copied from the connection manager only here, so the state picks up a new
     * address only when settings emit.
     */
    private fun updateUIFromSettings(settings: AppSettings) {
        _uiState.update {
            it.copy(
                ipAddress = connectionManager.ipAddress,
                mainLabel1Text = settings.display.welcomeScreen.line1.text,
                mainLabel1Size = settings.display.welcomeScreen.line1.size,
                mainLabel1Color = settings.display.welcomeScreen.line1.color,
                mainLabel2Text = settings.display.welcomeScreen.line2.text,
                mainLabel2Size = settings.display.welcomeScreen.line2.size,
                mainLabel2Color = settings.display.welcomeScreen.line2.color,
                productNameSize = settings.display.productFound.productName.size,
                productNameColor = settings.display.productFound.productName.color,
                priceLabelSize = settings.display.productFound.finalPrice.size,
                priceLabelColor = settings.display.productFound.finalPrice.color,
                discountFromText = settings.display.productFound.discount.fromText,
                discountPriceStyleSize = settings.display.productFound.discount.priceLineStyle.size,
                discountPriceStyleColor = settings.display.productFound.discount.priceLineStyle.color,
                discountToText = settings.display.productFound.discount.toText,
                discountText = settings.display.productFound.discount.suffixText,
                discountSize = settings.display.productFound.discount.suffixStyle.size,
                discountColor = settings.display.productFound.discount.suffixStyle.color,
                unknownLabel1Text = settings.display.unknownProduct.line1.text,
                unknownLabel1Size = settings.display.unknownProduct.line1.size,
                unknownLabel1Color = settings.display.unknownProduct.line1.color,
                unknownLabel2Text = settings.display.unknownProduct.line2.text,
                unknownLabel2Size = settings.display.unknownProduct.line2.size,
                unknownLabel2Color = settings.display.unknownProduct.line2.color,
                isLogoEnabled = settings.logoAndScreensaver.logo.enabled,
                logoUri = settings.logoAndScreensaver.logo.uri,
                logoSize = settings.logoAndScreensaver.logo.size,
                screensaverImageDurationSeconds = settings.timingsAndAdvanced.timings.screensaverImageDurationSeconds
            )
        }
    }

    fun onBarcodeScanned(barcode: String) {
        // Counts as activity before the loading check, so a scan still wakes the screensaver even
        // when it is ignored.
        onActivityDetected()
        // A scan that arrives while a lookup is pending is dropped, not queued.
        if (_uiState.value.isLoading) return
        
        // Clearing productInfo keeps the last product from showing while the new lookup runs.
        _uiState.update {
            it.copy(
                isLoading = true,
                productInfo = ProductInfo() // Clear previous product info
            )
        }
        
        LogManager.info("Barcode", "Barcode scanned: $barcode")
        lastProcessedBarcode = barcode
        requestStartTime = System.currentTimeMillis()
        // The timeout starts before the lookup is launched, so a lookup that hangs still ends in
        // an error state.
        startTcpResponseTimeout(barcode)
        
        viewModelScope.launch {
            // The lambda supplies the network query for cache misses; the returned Result goes to
            // the success or error handler.
            cacheManager.getOrFetch(barcode) {
                // The onFetch lambda calls the connection manager
                connectionManager.queryProduct(barcode)
            }
            .onSuccess { productInfo ->
                handleProductResult(productInfo)
            }
            .onFailure { error ->
                 handleProductError(error)
            }
        }
    }
    
    // Fails the pending query if no response arrives within the configured TCP timeout.
    private fun startTcpResponseTimeout(barcode: String) {
        tcpTimeoutJob?.cancel()
        tcpTimeoutJob = viewModelScope.launch {
            // The timeout setting is read on each scan, so a change applies from the next scan: a
            // value of 5000 fires five seconds after the scan.
            delay(SettingsManager.tcpTimeoutMs.toLong())
            // Check if still loading and if it's the same barcode that timed out
            if (_uiState.value.isLoading && lastProcessedBarcode == barcode) {
                LogManager.error("MainViewModel", "TCP response timeout for barcode: $barcode")
                handleProductError(Exception("TCP response timeout - no server response received"))
            }
        }
    }

    private fun handleProductResult(productInfo: ProductInfo) {
        // Cancels the pending timeout so it cannot replace this result with an error.
        tcpTimeoutJob?.cancel()
        val responseTime = System.currentTimeMillis() - requestStartTime
        
        // Underscores in the enum constant's name become spaces for the log, so A_B is written as
        // "A B".
        val connectionType = SettingsManager.connectionType.name.replace("_", " ")
        // "Product Not Found" is the same description that handleProductError sets, so this check
        // also catches results that carry that text.
        val status = if (productInfo.description == "Product Not Found") "Unknown Product" else "Response Received"
        val logMessage = if (productInfo.description == "Product Not Found") {
            "Response received: Product Not Found | Connection: $connectionType | Response time: ${responseTime}ms"
        } else {
            "Response received: Product: ${productInfo.description ?: "N/A"} | Price: ${productInfo.price} | Connection: $connectionType | Response time: ${responseTime}ms"
        }
        LogManager.info("Response", logMessage)

        _uiState.update {
            it.copy(
                isLoading = false,
                debugMessage = "Scan successful. $status",
                productInfo = productInfo
            )
        }

        // Each displayed result restarts the countdown that returns the screen to idle.
        startDisplayAutoClearTimer()
    }
    
    private fun handleProductError(error: Throwable) {
        tcpTimeoutJob?.cancel()
        LogManager.error("MainViewModel", "Product query failed: ${error.message}")
        // A failure is shown in the same way as an unknown product, with the status message
        // reporting the error.
        _uiState.update {
            it.copy(
                isLoading = false,
                debugMessage = "Error: Request failed.",
                productInfo = ProductInfo(description = "Product Not Found") // Use "Not Found" for display convention
            )
        }
        startDisplayAutoClearTimer()
    }

    private fun startDisplayAutoClearTimer() {
        // The callback runs only when the timer elapses. It clears the product and restores the
        // idle message, so the next scan starts from an empty display.
        displayTimerManager.startAutoClearTimer {
            // This lambda executes when the timer elapses
            _uiState.update {
                it.copy(
                    productInfo = ProductInfo(),
                    debugMessage = displayTimerManager.getIdleMessage()
                )
            }
            // With no barcode recorded, a stale timeout job cannot match once the display has been
            // cleared.
            lastProcessedBarcode = null
        }
    }

    /**
     * Public entry point for touches; scans and logo taps also pass through it to reset the
     * screensaver.
     */
    fun onActivityDetected() {
        screensaverManager.onActivity()
    }

    fun onSettingsLogoTapped() {
        onActivityDetected()
        LogManager.debug("MainViewModel", "Settings logo tapped.")
    }

    /**
     * Coroutines launched in viewModelScope are cancelled by the framework. These calls also stop
     * the timeout job, the connection, the screensaver and the display timer.
     */
    override fun onCleared() {
        super.onCleared()
        tcpTimeoutJob?.cancel()
        connectionManager.disconnect()
        screensaverManager.stop()
        displayTimerManager.cancelTimer()
    }
}

/*
 * Runs a full-screen price lookup screen that pins itself with lock task mode, hides the system
 * bars and gathers barcode scanner keystrokes into whole codes for the view model. onCreate
 * initializes the settings, log and license singletons before it gets the hardware and web server
 * managers. The Compose tree then chooses the screensaver, the main screen or an unauthorized
 * message from the view model state and the authorization checks. onResume and onPause pair up
 * receiver registration and web server start and stop. Broadcasts can ask the activity to restart
 * through a scheduled alarm or to close, and both end the process.
 */
package com.lanvitec.pricechecker

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.managers.HardwareManager
import com.lanvitec.pricechecker.managers.LicenseManager
import com.lanvitec.pricechecker.managers.NetworkUtils
import com.lanvitec.pricechecker.managers.WebServerManager
import com.lanvitec.pricechecker.ui.MainScreen
import com.lanvitec.pricechecker.ui.MainViewModel
import com.lanvitec.pricechecker.ui.ScreensaverView
import com.lanvitec.pricechecker.ui.components.UnauthorizedScreen
import com.lanvitec.pricechecker.ui.theme.PriceCheckerTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()
    private lateinit var hardwareManager: HardwareManager
    private lateinit var webServerManager: WebServerManager

    /**
     * Kept in Compose state so that writes from the USB receiver or from onResume recompose the
     * content and switch between MainScreen and the scanner message.
     */
    private var scannerAuthorized by mutableStateOf(false)

    /**
     * Collects the characters of one scan across dispatchKeyEvent calls, and is emptied only when
     * the debounce job fires.
     */
    private val barcodeBuilder = StringBuilder()
    /**
     * Pending end-of-barcode job, replaced on every keystroke so that only the timer of the last
     * keystroke completes.
     */
    private var debounceJob: Job? = null
    /**
     * Runs on the main thread, so the builder and isWakingUp are only touched there; it is
     * cancelled in onDestroy.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)


    /**
     * Set when a keystroke wakes the screensaver so that the flushed code is logged as buffered
     * after wake, and reset after each flush.
     */
    private var isWakingUp = false

    /**
     * Registered only between onResume and onPause; any attach or detach event re-runs the whole
     * scanner check rather than inspecting which device changed.
     */
    private val usbDeviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("USB_CHECK", "USB event received: ${intent?.action}. Re-checking authorization.")

            scannerAuthorized = hardwareManager.isScannerAuthorized()
        }
    }
    
    /**
     * Actions other than restart and close fall through the when and are ignored.
     */
    private val appControlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                AppDefaults.ACTION_RESTART_APP -> {
                    LogManager.info("MainActivity", "Restart request received via broadcast")
                    restartApp()
                }
                AppDefaults.ACTION_CLOSE_APP -> {
                    LogManager.info("MainActivity", "Close request received via broadcast")
                    closeApp()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These singletons are set up first because logStartupInfo and the composed screens read
        // settings, log entries and license state through them.
        SettingsManager.initialize(applicationContext)
        LogManager.initialize(applicationContext)
        LicenseManager.initialize(applicationContext)

        hardwareManager = HardwareManager.getInstance(this)
        webServerManager = WebServerManager.getInstance(this)


        logStartupInfo()

        setContent {
            PriceCheckerTheme {
                // Recomposes the content each time the view model emits a new state.
                val uiState by viewModel.uiState.collectAsState()
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {

                            // The invisible whole-surface click target only wakes the screensaver;
                            // taps while it is inactive do nothing here.
                            if (uiState.isScreensaverActive) {
                                viewModel.onActivityDetected()

                            }
                        },
                    color = MaterialTheme.colorScheme.background
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

                        // Both checks run again on each recomposition of this box. Device
                        // authorization wins: when it holds, access depends only on the scanner,
                        // and when it fails, only on the license.
                        val isDeviceAuthorized = hardwareManager.isDeviceAuthorized()
                        val isLicensed = LicenseManager.isLicensed()

                        if (uiState.isScreensaverActive) {

                            ScreensaverView(
                                images = uiState.screensaverImages,
                                durationSeconds = uiState.screensaverImageDurationSeconds,
                                onInteraction = viewModel::onActivityDetected
                            )
                        } else {

                            if (isDeviceAuthorized) {

                                if (scannerAuthorized) {

                                    MainScreen(
                                        uiState = uiState,
                                        onBarcodeScanned = viewModel::onBarcodeScanned,
                                        onSettingsLogoTapped = viewModel::onSettingsLogoTapped
                                    )
                                } else {

                                    UnauthorizedScreen(
                                        title = "Scanner Not Detected",
                                        message = "Please connect the authorized USB barcode scanner to continue.",
                                        deviceId = LicenseManager.getFormattedDeviceId()
                                    )
                                }
                            } else {
                                // For example, an unauthorized device that is licensed reaches
                                // MainScreen with no scanner check at all.
                                if (isLicensed) {
                                    MainScreen(
                                        uiState = uiState,
                                        onBarcodeScanned = viewModel::onBarcodeScanned,
                                        onSettingsLogoTapped = viewModel::onSettingsLogoTapped
                                    )
                                } else {
                                    UnauthorizedScreen(
                                        title = "Device Not Licensed",
                                        message = "This application requires a valid license to operate. Please contact the developer to obtain a license key for this device.",
                                        deviceId = LicenseManager.getFormattedDeviceId(),
                                        onLicenseActivated = { key -> LicenseManager.activateLicense(key) }
                                    )
                                }
                            }
                        }
                        
                        // Declared last in the Box so that the dimmed spinner is drawn over
                        // whichever screen is shown.
                        if (uiState.isLoading) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.5f))
                                    .clickable(enabled = false) {},
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Enable immersive mode to hide system UI
        enterImmersiveMode()
        
        // Returning to the foreground counts as activity for the view model, which wakes the
        // screensaver.
        viewModel.onActivityDetected()
        // onResume runs each time the activity comes back, so lock task is started only when it is
        // not already running.
        if (!isLockTaskModeRunning()) {
            startLockTask()
        }
        
        val usbFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From Android 13 a receiver registered at runtime must declare whether it is exported.
        // The system USB attach and detach broadcasts still arrive at a receiver that is not
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbDeviceReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbDeviceReceiver, usbFilter)
        }

        
        // Register app control receiver
        val appControlFilter = IntentFilter().apply {
            addAction(AppDefaults.ACTION_RESTART_APP)
            addAction(AppDefaults.ACTION_CLOSE_APP)
        }
        // ContextCompat applies the export flag where the platform supports it, so no version
        // branch is needed here.
        ContextCompat.registerReceiver(
            this,
            appControlReceiver,
            appControlFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        
        // Re-checked here because attach and detach events that happen while paused are missed
        // once the receiver is unregistered.
        scannerAuthorized = hardwareManager.isScannerAuthorized()
        // The web server runs only while the activity is resumed, because onPause stops it.
        webServerManager.start()
    }

    override fun onPause() {
        super.onPause()
        // These calls mirror the registrations in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two methods must stay paired.
        unregisterReceiver(usbDeviceReceiver)
        unregisterReceiver(appControlReceiver)
        webServerManager.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        webServerManager.stop()
        // Cancelling the scope drops any pending debounce job, so a partly built barcode is never
        // submitted.
        mainScope.cancel()
        Log.d("MainActivity", "Activity destroyed.")
    }
    
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Hides the bars again when focus returns, for example after the exit dialog closes or
            // after bars were swiped in.
            enterImmersiveMode()
        }
    }
    
    private fun enterImmersiveMode() {
        // API 30 and later use WindowInsetsController; an edge swipe shows the bars for a moment
        // and then they hide again. Older versions use the sticky immersive flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
        }
    }

    override fun onBackPressed() {
        // Back never leaves directly; it always opens the password dialog.
        showExitDialog()
    }

    private fun showExitDialog() {
        val input = EditText(this)
        // Numeric keyboard with masked entry.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

        AlertDialog.Builder(this)
            .setTitle("Exit App")
            .setMessage("Enter password to exit:")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Exit") { _, _ ->
                if (input.text.toString() == SettingsManager.unlockPassword) {
                    // Unpins the task first, then finishes the activity. setCancelable(false)
                    // means only the two buttons close the dialog.
                    stopLockTask()
                    finish()
                } else {
                    Toast.makeText(this, "Wrong password", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun isLockTaskModeRunning(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // LOCKED and PINNED both count as running; only NONE does not.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key-up events go through normal dispatch; a scan is built from key-down events only.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        val char = event.unicodeChar.toChar()
        // Enter and punctuation pass through, so the end of a code is detected by the timeout.
        // Example: a scanner types 13 digits then Enter; the 13 digits are buffered, Enter is
        // passed on, and after DEBOUNCE_DELAY_MS with no further character the 13-digit string is
        // submitted.
        if (!char.isLetterOrDigit()) return super.dispatchKeyEvent(event)


        // The waking keystroke is still appended below, so a scan that wakes the screen is not
        // lost.
        if (viewModel.uiState.value.isScreensaverActive) {
            viewModel.onActivityDetected()
            isWakingUp = true
        }

        barcodeBuilder.append(char)
        // Cancel-and-relaunch restarts the timer on every character.
        debounceJob?.cancel()
        debounceJob = mainScope.launch {
            delay(AppDefaults.DEBOUNCE_DELAY_MS) // Timeout to detect end of barcode input
            val barcode = barcodeBuilder.toString()
            // Emptied before the view model call so that characters arriving afterwards start a
            // fresh code.
            barcodeBuilder.clear()


            val logPrefix = if (isWakingUp) "Buffered barcode after wake: " else "Barcode captured: "
            LogManager.info("Barcode", logPrefix + barcode)

            // onBarcodeScanned should always be called to process the scan event.
            viewModel.onBarcodeScanned(barcode)

            // Reset the wake-up flag for the next event.
            isWakingUp = false
        }
        // Consuming the key stops focused views from also receiving the scanner characters.
        return true
    }
    
    private fun logStartupInfo() {
        LogManager.info("Startup", "App Start Init...")

        NetworkUtils.logNetworkStartupInfo()

        hardwareManager.logHardwareStartupInfo()

        LogManager.info("Startup", webServerManager.getStatus())
        // getServerUrl may return null, and then no URL line is logged.
        webServerManager.getServerUrl()?.let { url ->
            LogManager.info("Startup", "Web interface available at: $url")
        }
        LogManager.info("Startup", "Connection Type: ${SettingsManager.connectionType}")
    }
    
    private fun restartApp() {
        LogManager.info("MainActivity", "Restarting app...")
        
        try {
            // Unpins first so that the process can leave the locked task.
            if (isLockTaskModeRunning()) {
                LogManager.info("MainActivity", "Stopping lock task mode for restart")
                stopLockTask()
            }

            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK starts a fresh task that replaces the old activities.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // FLAG_CANCEL_CURRENT replaces any earlier restart intent with the same ID; an
            // immutability flag is required from API 31.
            val pendingIntent = PendingIntent.getActivity(
                this, 
                AppDefaults.APP_RESTART_PENDING_INTENT_ID,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            try {
                // Exact alarms can throw SecurityException where exact-alarm permission is not
                // granted. The fallback set() may be delivered later than requested.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AppDefaults.APP_RESTART_DELAY_MS,
                    pendingIntent
                )
            } catch (e: SecurityException) {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AppDefaults.APP_RESTART_DELAY_MS,
                    pendingIntent
                )
            }
            
            LogManager.info("MainActivity", "Restart scheduled. Closing app now...")
            
            // Ends the activities, then kills the process. The alarm is held by the system, so it
            // relaunches MainActivity after APP_RESTART_DELAY_MS.
            finishAffinity()
            exitProcess(0)
            
        } catch (e: Exception) {
            LogManager.error("MainActivity", "Error restarting app: ${e.message}")
            
            try {
                // Fallback path: it starts the launch intent at once instead of through an alarm,
                // and if the package has no launch intent it only closes.
                val intent = packageManager.getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                finishAffinity()
                exitProcess(0)
            } catch (e2: Exception) {
                LogManager.error("MainActivity", "Fallback restart also failed: ${e2.message}")
            }
        }
    }
    
    /**
     * Unlike restartApp, nothing is scheduled, so the process ends with no relaunch.
     */
    private fun closeApp() {
        LogManager.info("MainActivity", "Closing app...")
        
        try {
            if (isLockTaskModeRunning()) {
                stopLockTask()
            }
            
            finishAffinity()
            exitProcess(0)
            
        } catch (e: Exception) {
            LogManager.error("MainActivity", "Error closing app: ${e.message}")
        }
    }
}

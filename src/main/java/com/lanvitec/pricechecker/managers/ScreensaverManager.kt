/*
 * Turns a screensaver on after a configurable idle period and keeps a local media folder in step
 * with a network share. start() launches a clock-aligned sync loop and an idle countdown that
 * listens to activitySignal. onActivity() hides the screensaver and emits a signal that restarts
 * the countdown. When a countdown runs out, the local media is loaded into images and isActive
 * becomes true. stop() cancels both jobs and hides the screensaver.
 */
package com.lanvitec.pricechecker.managers

import android.app.Application
import android.net.Uri
import android.util.Log
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.types.ScreensaverSource
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.utils.FileUtils
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ScreensaverManager(
    private val application: Application,
    private val scope: CoroutineScope
) {

    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    /**
     * Holds File entries from the local folder, or a single Uri when the folder has no usable
     * media, hence List<Any>.
     */
    private val _images = MutableStateFlow<List<Any>>(emptyList())
    val images: StateFlow<List<Any>> = _images.asStateFlow()

    private var syncJob: Job? = null
    private var idleTimerJob: Job? = null
    /**
     * A replay of 1 hands the latest signal to a collector that subscribes after the emit, so the
     * signal sent from start() still starts the first countdown.
     */
    private val activitySignal = MutableSharedFlow<Unit>(replay = 1)

    fun start() {
        if (SettingsManager.isScreensaverEnabled) {
            LogManager.info(TAG, "Starting screensaver manager...")
            startPeriodicSync()
            setupIdleTimer()
            onActivity() // Start the timer on launch
        } else {
            LogManager.info(TAG, "Screensaver is disabled.")
            _isActive.value = false // Ensure screensaver is off
        }
    }

    fun stop() {
        syncJob?.cancel()
        // A countdown still pending would otherwise turn the screensaver on after the stop.
        idleTimerJob?.cancel()
        _isActive.value = false
    }

    fun onActivity() {
        // Runs in a coroutine because emit suspends, so callers such as touch handlers need no
        // coroutine of their own.
        scope.launch {
            if (_isActive.value) {
                LogManager.info(TAG, "Activity detected. Deactivating screensaver.")
            }
            _isActive.value = false
            // With the screensaver disabled, no signal is sent, so no new countdown starts.
            if (SettingsManager.isScreensaverEnabled) {
                activitySignal.emit(Unit)
            }
        }
    }

    private fun startPeriodicSync() {
        syncJob?.cancel()
        syncJob = scope.launch {
            LogManager.info(TAG_SYNC, "Periodic sync scheduler started. First sync in 5 minutes.")
            delay(5 * 60 * 1000L) // Initial 5-minute delay before the first sync.

            // This isActive is the coroutine's own flag from the launch receiver, not the
            // screensaver StateFlow, so the loop ends when syncJob is cancelled.
            while (isActive) {
                syncNetworkScreensaverImages()
                val intervalMinutes = SettingsManager.syncInterval.durationMinutes

                // A zero or negative interval ends the loop after one sync, so no further syncs
                // run until start() is called again.
                if (intervalMinutes <= 0L) {
                    LogManager.info(TAG_SYNC, "Periodic sync is disabled. Exiting sync loop.")
                    break
                }

                val delayMillis = calculateDelayToNextSync(intervalMinutes)
                LogManager.info(
                    TAG_SYNC,
                    "Next automatic sync scheduled in ${delayMillis / 60000} minutes."
                )
                delay(delayMillis)
            }
        }
    }

    private fun setupIdleTimer() {
        // Each activity signal restarts the idle countdown
        idleTimerJob = activitySignal
            .flatMapLatest {
                // flatMapLatest cancels a pending delay whenever a new signal arrives, so only an
                // unbroken idle period gets through; an idle time of 5 gives a 300000 ms wait,
                // read fresh at each signal.
                delay(60 * SettingsManager.idleTimeMinutes.toLong() * 1000L)
                flowOf(Unit)
            }
            .onEach {
                LogManager.info(
                    TAG,
                    "Inactivity detected. Loading screensaver images..."
                )
                loadScreensaverImages()
                // Set after the images are loaded, so observers never see the screensaver active
                // with a stale list.
                _isActive.value = true
            }
            .launchIn(scope)
    }

    /**
     * Returns the time until the next minute mark that is a multiple of the interval within the
     * hour: at 14:23 with 15 it is 23/15=1, then (1+1)*15=30, so 14:30:00; at 14:45 with 20 the
     * mark is 60, which rolls over to 15:00, so the wait never reaches past the next hour.
     */
    private fun calculateDelayToNextSync(intervalMinutes: Long): Long {
        if (intervalMinutes == 0L) return Long.MAX_VALUE

        val now = LocalDateTime.now()
        val currentMinuteOfHour = now.minute.toLong()
        val nextIntervalMinute = ((currentMinuteOfHour / intervalMinutes) + 1L) * intervalMinutes
        var nextSyncTime = now.withSecond(0).withNano(0)

        nextSyncTime = if (nextIntervalMinute < 60L) {
            nextSyncTime.withMinute(nextIntervalMinute.toInt())
        } else {
            // Roll over to the start of the next hour
            nextSyncTime.plusHours(1).withMinute(0)
        }

        // The floor of one minute covers marks only seconds away, e.g. 14:29:50 to 14:30:00 gives
        // 10 s, which is raised to 60000 ms.
        return Duration.between(now, nextSyncTime).toMillis().coerceAtLeast(60000L)
    }

    private fun syncNetworkScreensaverImages() {
        if (SettingsManager.screensaverSource != ScreensaverSource.NETWORK_SHARE) return

        // Launched as a separate IO coroutine, so the scheduling loop goes on to compute its next
        // delay without waiting for the transfer.
        scope.launch(Dispatchers.IO) {
            LogManager.info(TAG_SYNC, "Starting screensaver image sync from network share...")
            val remoteFilesResult = FileUtils.listNetworkImageFiles()
            if (remoteFilesResult.isFailure) {
                LogManager.error(
                    TAG_SYNC,
                    "Failed to get remote file list: ${remoteFilesResult.exceptionOrNull()?.message}"
                )
                return@launch
            }

            val remoteFiles = remoteFilesResult.getOrNull().orEmpty()
            val remoteImageNames = remoteFiles.map { it.name }.toSet()
            val localDir = FileUtils.getScreensaverDirectory(application)
            val localImageNames = localDir.listFiles()?.map { it.name }?.toSet().orEmpty()

            // Files are matched by name only, so a file present on both sides is neither deleted
            // nor downloaded again.
            val filesToDelete = localImageNames - remoteImageNames
            filesToDelete.forEach { File(localDir, it).delete() }

            val filesToDownload = remoteImageNames - localImageNames
            filesToDownload.forEach { fileName ->
                remoteFiles.find { it.name == fileName }?.let { remoteFile ->
                    FileUtils.getNetworkFileData(remoteFile)
                        .onSuccess { data ->
                            File(localDir, fileName).writeBytes(data)
                        }
                        .onFailure {
                            LogManager.error(
                                TAG_SYNC,
                                "Failed to download $fileName: ${it.message}"
                            )
                        }
                }
            }

            LogManager.info(TAG_SYNC, "Synchronization complete.")
            // Reloads only while the screensaver is showing; otherwise the next idle countdown
            // picks up the new files.
            if (_isActive.value) {
                loadScreensaverImages()
            }
        }
    }


    /**
     * Keeps only files with the listed image or video extensions, compared in lower case, and
     * sorts them by name so the playback order stays stable.
     */
    private suspend fun loadScreensaverImages() {
        val imageFiles = FileUtils.getScreensaverDirectory(application)
            .listFiles { file ->
                file.isFile && file.extension.lowercase() in listOf("png", "jpg", "jpeg", "mp4", "mov", "webm")
            }
            ?.sortedBy { it.name }
            .orEmpty()

        if (imageFiles.isNotEmpty()) {
            _images.value = imageFiles
            return
        }

        // fallback to logoUri if no files
        if (SettingsManager.logoUri.isNotEmpty()) {
            // A parse failure is logged, and the bundled default_logo drawable is used instead.
            try {
                val uri = Uri.parse(SettingsManager.logoUri)
                _images.value = listOf(uri)
                return
            } catch (e: Exception) {
                Log.e(TAG, "Invalid logoUri fallback: ${e.message}")
            }
        }

        // final fallback
        _images.value = listOf(
            Uri.parse("android.resource://${application.packageName}/drawable/default_logo")
        )

    }

    companion object {
        private const val TAG = "ScreensaverManager"
        private const val TAG_SYNC = "Sync"
    }

}

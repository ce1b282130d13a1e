/*
 * Tests screensaver mirroring from an SMB share. The share is served by a local Samba process that
 * is started once for the whole class. The companion object creates a temporary root, picks a port
 * and runs a shell script to serve the root; at the end it kills the daemon by its pid file and
 * deletes the root. Each test writes its settings through TestHost.prepare and starts a
 * ScreensaverManager on a main-thread scope. It then advances simulated time, polls the real local
 * directory and finally cancels the scope.
 */
package com.lanvitec.pricechecker

import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.types.ScreensaverSource
import com.lanvitec.pricechecker.data.types.SyncInterval
import com.lanvitec.pricechecker.database.LogLevel
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.managers.ScreensaverManager
import com.lanvitec.pricechecker.utils.FileUtils
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Screensaver sync from a real Samba share on 127.0.0.1, through jcifs-ng as the app uses it. */
@RunWith(RobolectricTestRunner::class)
class NetworkShareSyncTest {
    companion object {
        private val root: File = Files.createTempDirectory("smb").toFile()
        private val share = File(root, "share")
        /**
         * The OS reports this port as free when the class loads, and Samba is told to listen on
         * it.
         */
        private val port = ServerSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startSamba() {
            val script = File("src/test/resources/smb/start-samba.sh").absolutePath
            val process = ProcessBuilder("bash", script, root.path, port.toString(), "s3cret").inheritIO().start()
            // The script must exit with 0 and write its pid to run/smbd.pid under root, which
            // stopSamba reads.
            check(process.waitFor() == 0) { "Samba did not start" }
        }

        @AfterClass @JvmStatic
        fun stopSamba() {
            ProcessBuilder("kill", File(root, "run/smbd.pid").readText().trim()).start().waitFor()
            root.deleteRecursively()
        }
    }

    /**
     * An idle time of 600 minutes is longer than any period these tests simulate.
     */
    private fun sync(path: String, interval: SyncInterval): (AppSettings) -> AppSettings = { s ->
        s.copy(
            logoAndScreensaver = s.logoAndScreensaver.copy(screensaver = s.logoAndScreensaver.screensaver.copy(
                enabled = true, source = ScreensaverSource.NETWORK_SHARE,
                networkShare = s.logoAndScreensaver.screensaver.networkShare.copy(path = path, username = "root", password = "s3cret"))),
            timingsAndAdvanced = s.timingsAndAdvanced.copy(timings = s.timingsAndAdvanced.timings.copy(syncInterval = interval, idleTimeMinutes = 600))
        )
    }

    /** Runs the scheduler's clock forward, then waits for the files to be [expected]. */
    private fun runUntil(dir: File, minutes: Long, expected: Set<String>): Set<String> {
        // Afterwards it polls up to 100 times at 100 ms, about 10 seconds of real time. It returns
        // the last listing, so on a mismatch the caller's assertion shows the names actually
        // present.
        TestHost.run(minutes * 60_000, step = 5_000)
        var names = emptySet<String>()
        for (i in 0 until 100) {
            names = dir.list()!!.toSet()
            if (names == expected) break
            Thread.sleep(100)
        }
        return names
    }

    @Test
    fun mirrorsTheShareAndStopsAfterOneRunWhenIntervalIsNever() {
        // Only the images are expected locally: notes.txt is skipped, and the local old.png is
        // removed because the share lacks it.
        listOf("one.png", "two.jpg", "notes.txt").forEach { File(share, it).writeText(it) }
        val app = TestHost.prepare(sync("smb://127.0.0.1:$port/screens/", SyncInterval.EVERY_15_MINUTES))
        val local = FileUtils.getScreensaverDirectory(app)
        File(local, "old.png").writeText("old")
        val scope = CoroutineScope(Dispatchers.Main)
        ScreensaverManager(app, scope).start()

        assertEquals(setOf("one.png", "two.jpg"), runUntil(local, 5, setOf("one.png", "two.jpg")))
        assertEquals("one.png", File(local, "one.png").readText())

        File(share, "two.jpg").delete()
        // 16 simulated minutes pass one 15-minute interval, so a second sync removes the deleted
        // file.
        assertEquals(setOf("one.png"), runUntil(local, 16, setOf("one.png")))
        scope.cancel()

        val never = CoroutineScope(Dispatchers.Main)
        // Prepared again with NEVER; the new manager still syncs once at its start, which brings
        // in three.png.
        TestHost.prepare(sync("smb://127.0.0.1:$port/screens/", SyncInterval.NEVER))
        ScreensaverManager(app, never).start()
        File(share, "three.png").writeText("3")
        assertEquals(setOf("one.png", "three.png"), runUntil(local, 5, setOf("one.png", "three.png")))
        File(share, "four.png").writeText("4")
        // four.png is never expected to appear, so the wait runs the full 10 seconds, and the
        // assertion confirms that 61 minutes brought no further sync.
        assertEquals(setOf("one.png", "three.png"), runUntil(local, 61, setOf("one.png", "three.png", "four.png")))
        never.cancel()
    }

    @Test
    fun unreachableShareDeletesNothing() {
        // This socket is closed again at once, so connections to the port are refused.
        val closed = ServerSocket(0).use { it.localPort }
        val app = TestHost.prepare(sync("smb://127.0.0.1:$closed/screens/", SyncInterval.NEVER))
        val local = FileUtils.getScreensaverDirectory(app)
        File(local, "kept.png").writeText("k")
        val scope = CoroutineScope(Dispatchers.Main)
        val started = System.currentTimeMillis()
        // Initialised before start, so the failed sync's error reaches the log that is searched
        // below.
        LogManager.initialize(app)
        ScreensaverManager(app, scope).start()
        TestHost.run(5 * 60_000, step = 5_000)
        TestHost.awaitLogs { logs -> // the sync was tried and failed
            logs.any { it.level == LogLevel.ERROR && it.timestamp >= started && it.message.startsWith("Failed to get remote file list") }
        }
        // A failed listing must not be treated as an empty share.
        assertEquals(setOf("kept.png"), local.list()!!.toSet())
        scope.cancel()
    }
}

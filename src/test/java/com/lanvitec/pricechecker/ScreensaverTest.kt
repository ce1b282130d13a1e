/*
 * Tests the idle screensaver. After a minute without input, MainActivity shows the files of the
 * screensaver directory in name order, images through Coil and videos through a VideoView, and a
 * tap or a scan wakes it. screensaver() enables it with a one-minute idle time and a 2-second
 * image duration, then lets a test adjust the settings. Two tests drive a ScreensaverManager
 * directly on a main-thread scope, checking the logo fallback and that stop cancels the idle
 * countdown. The others read MainViewModel's state from the running activity.
 */
package com.lanvitec.pricechecker

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import coil.EventListener
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.managers.ScreensaverManager
import com.lanvitec.pricechecker.ui.MainViewModel
import com.lanvitec.pricechecker.utils.FileUtils
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class ScreensaverTest {
    /**
     * The caller's edit runs last, so it can override these values.
     */
    private fun screensaver(timings: (AppSettings) -> AppSettings = { it }): (AppSettings) -> AppSettings = { s ->
        timings(s.copy(
            logoAndScreensaver = s.logoAndScreensaver.copy(screensaver = s.logoAndScreensaver.screensaver.copy(enabled = true)),
            timingsAndAdvanced = s.timingsAndAdvanced.copy(timings = s.timingsAndAdvanced.timings.copy(idleTimeMinutes = 1, screensaverImageDurationSeconds = 2))
        ))
    }

    @Test
    fun idleShowsImagesInNameOrderAndTapOrScanWakes() {
        val app = TestHost.prepare(screensaver())
        val dir = FileUtils.getScreensaverDirectory(app)
        // Written b first and then a, so the display order can only come from the names.
        for (name in listOf("b.png", "a.png")) ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(dir, name))
        val loaded = mutableListOf<Any>()
        // Records the data of each request that loads, here the image File, to show what the view
        // drew.
        Coil.setImageLoader(ImageLoader.Builder(app).eventListener(object : EventListener {
            override fun onSuccess(request: ImageRequest, result: SuccessResult) { loaded.add(request.data) }
        }).build())
        TestHost.kioskHardware(app)
        val controller = TestHost.launch()
        val activity = controller.get()
        val state = { ViewModelProvider(activity)[MainViewModel::class.java].uiState.value }

        // 59 s is short of the 60 s idle time; 2 s more passes it.
        TestHost.run(59_000, step = 500)
        assertFalse(state().isScreensaverActive)
        TestHost.run(2_000)
        assertTrue(state().isScreensaverActive)
        assertFalse("Καλωσορίσατε!" in TestHost.screenTexts(activity))
        assertEquals(listOf(File(dir, "a.png"), File(dir, "b.png")), state().screensaverImages)
        // The view's own timer runs on the composition's clock: wait for two changes, each image
        // decoded and drawn.
        val shown = { loaded.map { (it as File).name }.fold(listOf<String>()) { acc, n -> if (acc.lastOrNull() == n) acc else acc + n } }
        // At most 60 runs of 500 ms, 30 s of looper time, to reach a third change, when the list
        // wraps from b back to a.
        for (i in 0 until 60) if (shown().size < 3) TestHost.run(500)
        assertEquals(listOf("a.png", "b.png", "a.png"), shown().take(3))

        TestHost.click(activity, null)
        TestHost.run(100)
        assertFalse(state().isScreensaverActive)
        TestHost.awaitText(activity, "Καλωσορίσατε!", 0)

        TestHost.run(61_000, step = 500)
        assertTrue(state().isScreensaverActive)
        // The scan that wakes the screen is kept rather than dropped, as the log line below shows.
        TestHost.scan(activity, "5201234567890")
        TestHost.run(200)
        assertFalse(state().isScreensaverActive)
        TestHost.awaitLogs { logs -> logs.any { it.message == "Buffered barcode after wake: 5201234567890" } }
        controller.pause().stop().destroy()
    }

    @Test
    fun withoutFilesTheLogoThenTheDefaultLogoIsShown() {
        val app = TestHost.prepare(screensaver { s ->
            s.copy(logoAndScreensaver = s.logoAndScreensaver.copy(logo = s.logoAndScreensaver.logo.copy(uri = "file:///data/logo.png")))
        })
        val scope = CoroutineScope(Dispatchers.Main)
        val manager = ScreensaverManager(app, scope)
        manager.start()
        // With no files in the directory, the configured logo becomes the only item.
        TestHost.run(61_000, step = 500)
        assertEquals(listOf(Uri.parse("file:///data/logo.png")), manager.images.value)

        com.lanvitec.pricechecker.data.settings.SettingsManager.updateSettings { s ->
            s.copy(logoAndScreensaver = s.logoAndScreensaver.copy(logo = s.logoAndScreensaver.logo.copy(uri = "")))
        }
        // Reported as activity; then another 61 s pass before the images are read again.
        manager.onActivity()
        TestHost.run(61_000, step = 500)
        val fallback = manager.images.value.single() as Uri
        assertEquals("android.resource://com.lanvitec.pricechecker/drawable/default_logo", fallback.toString())
        // Checks that the resource named by the fallback URI exists in the app's package.
        assertEquals(R.drawable.default_logo, app.resources.getIdentifier("default_logo", "drawable", app.packageName))
        scope.cancel()
    }

    @Test
    fun videosFollowEachOtherAndALoneVideoPlaysAgain() {
        val app = TestHost.prepare(screensaver())
        val dir = FileUtils.getScreensaverDirectory(app)
        // One-byte files are enough, because the shadow VideoView records the URI and playback
        // state without decoding anything.
        for (name in listOf("a.mp4", "b.mp4")) File(dir, name).writeBytes(byteArrayOf(0))
        TestHost.kioskHardware(app)
        val controller = TestHost.launch()
        val activity = controller.get()
        fun video(): ShadowVideoView {
            // Depth-first search of the decor view for the first VideoView.
            fun find(v: View): VideoView? = v as? VideoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            return shadowOf(find(activity.window.decorView)!!)
        }

        TestHost.run(61_000, step = 500)
        assertTrue(video().videoURIString.endsWith("/a.mp4"))
        // Ending the first video moves on to the next file.
        video().onCompletionListener.onCompletion(null)
        TestHost.run(100)
        assertTrue(video().videoURIString.endsWith("/b.mp4"))

        TestHost.click(activity, null)
        File(dir, "b.mp4").delete()
        TestHost.run(61_000, step = 500)
        assertEquals(listOf(File(dir, "a.mp4")), ViewModelProvider(activity)[MainViewModel::class.java].uiState.value.screensaverImages)
        // A lone video that ends is started again instead of moving on.
        video().onCompletionListener.onCompletion(null)
        assertEquals(ShadowVideoView.START, video().currentVideoState)
        controller.pause().stop().destroy()
    }

    @Test
    fun stopEndsThePendingIdleCountdown() {
        val app = TestHost.prepare(screensaver())
        val scope = CoroutineScope(Dispatchers.Main)
        val manager = ScreensaverManager(app, scope)
        manager.start()
        TestHost.run(30_000, step = 500)
        // Stopped halfway through the 60 s countdown; the 31 s that follow would otherwise have
        // passed it.
        manager.stop()
        TestHost.run(31_000, step = 500)
        assertFalse(manager.isActive.value)
        scope.cancel()
    }
}

package com.lanvitec.pricechecker

import com.lanvitec.pricechecker.data.settings.AppSettings
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example, not a test: launches MainActivity under Robolectric and keeps its main looper
 * running for -Dstart.seconds (default 120) while the web interface answers on
 * http://127.0.0.1:8080/. The barcodes in -Dstart.barcodes (comma separated) are typed as USB
 * scanner keystrokes, one every 5 seconds from the 5th second; an empty entry is a 5-second pause.
 * -Dstart.settings names a settings JSON file (as /export gives it) that the device has stored
 * when the app starts. The screen's texts are printed each time they change.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 120
        // An unset property gives one empty entry, which is a single pause.
        val barcodes = System.getProperty("start.barcodes").orEmpty().split(',').map { it.trim() }
        val stored = System.getProperty("start.settings")?.let { Json { ignoreUnknownKeys = true }.decodeFromString(AppSettings.serializer(), File(it).readText()) }
        // With a settings file, localSettings rewrites it with port = null before the device
        // stores it.
        TestHost.prepare { stored?.let { TestHost.localSettings(it, port = null) } ?: it }
        val controller = TestHost.launch()
        val activity = controller.get()
        var shown = emptyList<String>()
        val started = System.currentTimeMillis()
        for (tick in 0 until seconds * 10) {
            // A tick is 100 ms; every 50th tick (5 s) takes entry tick / 50 − 1, e.g. tick 100 →
            // entry 1 at 10 s.
            if (tick % 50 == 0L && tick > 0 && (tick / 50 - 1).toInt() in barcodes.indices) {
                val barcode = barcodes[(tick / 50 - 1).toInt()]
                if (barcode.isNotEmpty()) {
                    println("[start] scanning $barcode")
                    TestHost.scan(activity, barcode)
                }
            }
            // Advances the looper by the tick's 100 ms in one step.
            TestHost.run(100, step = 100)
            Thread.sleep(maxOf(0, started + (tick + 1) * 100 - System.currentTimeMillis())) // paced to the wall clock
            val texts = TestHost.screenTexts(activity)
            if (texts != shown) {
                shown = texts
                println("[start] screen: " + texts.joinToString(" | "))
            }
        }
        controller.pause().stop().destroy()
    }
}

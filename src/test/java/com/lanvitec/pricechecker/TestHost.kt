package com.lanvitec.pricechecker

import android.app.Application
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.KeyEvent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.settings.SettingsRepository
import com.lanvitec.pricechecker.database.AppDatabase
import com.lanvitec.pricechecker.database.LogEntry
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.managers.HardwareManager
import com.lanvitec.pricechecker.managers.WebServerManager
import com.lanvitec.pricechecker.stubs.AndroidKeyStoreStub
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import org.robolectric.android.controller.ActivityController

/**
 * The host's part, shared by the tests and the start example: the keystore stand-in, no
 * animations (an endless spinner would keep the looper busy), and settings whose back-ends are
 * all on this machine.
 */
object TestHost {
    fun prepare(edit: (AppSettings) -> AppSettings = { it }): Application {
        // Singletons are dropped first, so that everything after this builds on the new
        // Application.
        resetSingletons()
        resetComposeUiDispatcher()
        AndroidKeyStoreStub.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // An animator scale of 0 makes animations finish at once instead of keeping the looper
        // busy.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Stored before SettingsManager loads them, so that no collector left from an earlier test
        // ever sees the default back-end addresses.
        SettingsRepository(app).run { saveSettings(edit(localSettings(loadSettings()))) }
        // This runs only after the edited settings are saved, so the first load already has the
        // local addresses.
        SettingsManager.initialize(app)
        return app
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes loaded, so the app's
     * process-wide singletons still hold the previous test's context: drop them.
     */
    private fun resetSingletons() {
        // The old instance is stopped before its reference is dropped, which releases its
        // listening port for the next start.
        WebServerManager.getInstance(ApplicationProvider.getApplicationContext()).stop()
        for ((owner, field) in listOf(
            SettingsManager::class.java to "repository",
            WebServerManager::class.java to "instance", HardwareManager::class.java to "INSTANCE",
            AppDatabase::class.java to "INSTANCE",
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance"
        )) {
            // Each field is set to null through reflection. A renamed field throws
            // NoSuchFieldException here.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Compose's UI dispatcher is a static that keeps the first test's Choreographer, which
     * Robolectric replaces for each test; without this, later tests never recompose.
     */
    private fun resetComposeUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
        // Both flags are cleared so that a dispatch marked pending in an earlier test does not
        // stop new dispatches on the new Choreographer.
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    }

    /**
     * Points every back-end at 127.0.0.1, on [port] (where nothing listens unless a test starts
     * it), or on the ports already set when it is null.
     */
    fun localSettings(settings: AppSettings, port: Int? = 1): AppSettings = with(settings.connection) {
        settings.copy(connection = copy(
            iqomRetailStudio = iqomRetailStudio.copy(ip = "127.0.0.1", port = port ?: iqomRetailStudio.port),
            sql = sql.copy(serverIp = "127.0.0.1", port = port ?: sql.port),
            csaFarmakon = csaFarmakon.copy(ip = "127.0.0.1", port = port ?: csaFarmakon.port),
            lavinet = lavinet.copy(ip = "127.0.0.1", port = port ?: lavinet.port),
            pylon = pylon.copy(ip = "127.0.0.1", port = port ?: pylon.port)
        ))
    }

    /** The kiosk board's model and a scanner on USB, through Robolectric's shadows. */
    fun kioskHardware(app: Application, vendorId: Int = 7851, productId: Int = 7458): UsbDevice {
        ShadowBuild.setModel("rk3566_r")
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Scanner", "USB Scanner",
            "1.0", arrayOf(), "1", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "1"
        })
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** Types [barcode] as a USB scanner does: one key down and up per character. */
    fun scan(activity: MainActivity, barcode: String) {
        for (c in barcode) {
            // A digit n gives KEYCODE_0 + n, so '7' gives KEYCODE_7. A letter gives KEYCODE_A plus
            // its offset. Any other character maps to a code outside these ranges.
            val code = if (c.isDigit()) KeyEvent.KEYCODE_0 + (c - '0') else KeyEvent.KEYCODE_A + (c.uppercaseChar() - 'A')
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
    }

    /** Runs the looper until [text] is on the screen, or fails after [millis]. */
    fun awaitText(activity: MainActivity, text: String, millis: Long = 5000): List<String> {
        var waited = 0L
        while (text !in screenTexts(activity)) {
            // The check comes before each 20 ms step, and a failure lists what the screen shows.
            check(waited < millis) { "'$text' not shown; screen: ${screenTexts(activity)}" }
            run(20)
            waited += 20
        }
        return screenTexts(activity)
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper for [millis] of its clock, in small steps, letting other threads work too. */
    fun run(millis: Long, step: Long = 20) {
        var left = millis
        while (left > 0) {
            // Real time sleeps for up to 10 ms per step, so sockets and database threads make
            // progress while the looper's clock advances.
            Thread.sleep(minOf(step / 2, 10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(step, left)))
            drawWindows()
            // left may drop below zero. The last step idles only for what was left.
            left -= step
        }
    }

    /**
     * The host has no display, so nothing draws the windows, and Compose measures and lays out
     * invalidated content only when it is drawn: draw each window, as the device's next frame would.
     */
    private fun drawWindows() {
        // The view list is copied so that drawing which adds or removes windows does not disturb
        // the loop.
        for (view in ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()) {
            if (view.width == 0 || view.height == 0) continue
            // This is true when there is no bitmap yet or the size has changed. Otherwise the
            // bitmap is reused.
            if (frame?.let { it.width != view.width || it.height != view.height } != false) {
                frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            }
            view.draw(Canvas(frame!!))
        }
    }

    private var frame: Bitmap? = null

    /** Polls the app's log lines, newest first, until [seen] holds for them; fails after about 5 s. */
    fun awaitLogs(seen: (List<LogEntry>) -> Boolean): List<LogEntry> =
        (0 until 100).asSequence().map { Thread.sleep(50); runBlocking { LogManager.getLogs() } }.first(seen)

    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(activity: MainActivity): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val root = root(activity.window.decorView) ?: return emptyList()
        // The unmerged tree keeps each child's text in a node of its own.
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on the screen, in layout order. */
    fun screenTexts(activity: MainActivity): List<String> = nodes(activity).flatMap { texts(it) }

    /** Clicks the innermost clickable node holding [text]; any text when it is null. */
    fun click(activity: MainActivity, text: String?) {
        // Nodes are listed parents before children, so the last match is the innermost one.
        val node = nodes(activity).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && (text == null || nodesUnder(n).any { text in texts(it) }) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling runs the state changes and effects that the click queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun typeInto(activity: MainActivity, label: String, value: String) {
        // The first matching node is taken, which is the outermost one holding [label].
        val node = nodes(activity).first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && nodesUnder(n).any { label in texts(it) } }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nodesUnder(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodesUnder(it) }
}

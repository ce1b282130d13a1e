package com.lanvitec.pricechecker

import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.AppDatabase
import com.lanvitec.pricechecker.managers.HardwareManager
import com.lanvitec.pricechecker.managers.WebServerManager
import com.lanvitec.pricechecker.stubs.AndroidKeyStoreStub
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part, shared by the tests and the start example: the keystore stand-in, no
 * animations (an endless spinner would keep the looper busy), and settings whose back-ends are
 * all on this machine.
 */
object TestHost {
    fun prepare(edit: (AppSettings) -> AppSettings = { it }): Application {
        resetSingletons()
        AndroidKeyStoreStub.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        SettingsManager.initialize(app)
        SettingsManager.updateSettings { current -> edit(localSettings(current)) }
        return app
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes loaded, so the app's
     * process-wide singletons still hold the previous test's context: drop them.
     */
    private fun resetSingletons() {
        WebServerManager.getInstance(ApplicationProvider.getApplicationContext()).stop()
        for ((owner, field) in listOf(
            SettingsManager::class.java to "repository",
            WebServerManager::class.java to "instance", HardwareManager::class.java to "INSTANCE",
            AppDatabase::class.java to "INSTANCE"
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Points every back-end at 127.0.0.1 on a port where nothing listens unless a test starts it. */
    fun localSettings(settings: AppSettings, port: Int = 1): AppSettings = settings.copy(
        connection = settings.connection.copy(
            iqomRetailStudio = settings.connection.iqomRetailStudio.copy(ip = "127.0.0.1", port = port),
            sql = settings.connection.sql.copy(serverIp = "127.0.0.1", port = port),
            csaFarmakon = settings.connection.csaFarmakon.copy(ip = "127.0.0.1", port = port),
            lavinet = settings.connection.lavinet.copy(ip = "127.0.0.1", port = port),
            pylon = settings.connection.pylon.copy(ip = "127.0.0.1", port = port)
        )
    )

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper for [millis] of its clock, in small steps, letting other threads work too. */
    fun run(millis: Long, step: Long = 20) {
        var left = millis
        while (left > 0) {
            Thread.sleep(minOf(step, left) / 2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(step, left)))
            left -= step
        }
    }

    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(activity: MainActivity): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val root = root(activity.window.decorView) ?: return emptyList()
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on the screen, in layout order. */
    fun screenTexts(activity: MainActivity): List<String> = nodes(activity).flatMap { texts(it) }

    fun click(activity: MainActivity, text: String) {
        val node = nodes(activity).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && nodesUnder(n).any { text in texts(it) } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun typeInto(activity: MainActivity, label: String, value: String) {
        val node = nodes(activity).first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && nodesUnder(n).any { label in texts(it) } }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nodesUnder(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodesUnder(it) }
}

/*
 * Drives MainActivity under Robolectric through its kiosk controls: the USB scanner gate, the
 * password-protected exit reached with Back, and the close and restart broadcasts. Each test
 * prepares the app with TestHost, attaches simulated kiosk hardware, launches the activity and
 * tears the controller down at the end. Lock task state is read from the ActivityManager shadow,
 * so the tests can see it set on launch and released on each exit path. The close and restart
 * tests trap System.exit, because the app ends its process and the test JVM must keep running.
 */
package com.lanvitec.pricechecker

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.KeyEvent
import android.view.WindowInsetsController
import android.widget.EditText
import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.settings.SettingsManager
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The kiosk's hardware gate and its exit paths, on hardware simulated by Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class KioskControlsTest {
    private val welcome = "Καλωσορίσατε!"
    private val noScanner = "Scanner Not Detected"

    /**
     * LOCKED while the kiosk pins itself, NONE once it has let go.
     */
    private fun lockTaskState(activity: MainActivity) =
        activity.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

    @Test
    fun scannerGateFollowsUsbAttachAndDetach() {
        val app = TestHost.prepare()
        // Only a device with vendor ID 1 and product ID 2 is attached here, and the next assertion
        // expects the no-scanner screen, so those IDs do not pass the gate.
        TestHost.kioskHardware(app, vendorId = 1, productId = 2)
        val controller = TestHost.launch()
        val activity = controller.get()
        assertTrue(noScanner in TestHost.screenTexts(activity))
        // Launch also makes the system bars appear only briefly on a swipe, and enters lock task
        // mode.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState(activity))

        // Called without IDs, the helper attaches a device the gate accepts and returns it, so the
        // test can detach it below.
        val scanner = TestHost.kioskHardware(app)
        // The app reacts to this broadcast; setPackage keeps the intent to this app's receivers.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName))
        TestHost.awaitText(activity, welcome, 500)

        // The device leaves the shadow list before the detach broadcast, so the gate's check finds
        // no scanner.
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(scanner)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).setPackage(app.packageName))
        TestHost.awaitText(activity, noScanner, 500)
        controller.pause().stop().destroy()
    }

    /**
     * Presses and releases Back to open the exit dialog, types the password into its text field
     * and confirms. The short looper runs let the dialog appear and the click be handled.
     */
    private fun exitWith(activity: MainActivity, password: String) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        TestHost.run(20)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Exit App", shadowOf(dialog).title)
        (shadowOf(dialog).view as EditText).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.run(20)
    }

    @Test
    fun backAsksForTheUnlockPassword() {
        val app = TestHost.prepare()
        TestHost.kioskHardware(app)
        val controller = TestHost.launch()
        val activity = controller.get()

        // With the prepared defaults this password is refused: a toast reports it and the activity
        // keeps running.
        exitWith(activity, "0000")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // The password is changed while the activity runs, so the dialog has to check the current
        // setting.
        SettingsManager.updateSettings { s -> s.copy(timingsAndAdvanced = s.timingsAndAdvanced.copy(security = s.timingsAndAdvanced.security.copy(unlockPassword = "2468"))) }
        // A wrong password leaves the activity open; only the stored one finishes it and ends lock
        // task mode.
        exitWith(activity, "15290")
        assertFalse(activity.isFinishing)
        exitWith(activity, "2468")
        assertTrue(activity.isFinishing)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState(activity))
        controller.pause().stop().destroy()
    }

    /** Refuses System.exit so that the test survives the app's exitProcess, and records it. */
    private class ExitTrap : SecurityManager() {
        var exits = 0
        /**
         * Left empty so that every other permission check passes and only exit is refused.
         */
        override fun checkPermission(perm: Permission?) {}
        override fun checkExit(status: Int) {
            exits++
            throw SecurityException("exit($status) trapped by the test")
        }
    }

    /**
     * The trap is removed in finally, so a failed assertion cannot leave exits blocked for the
     * tests that follow.
     */
    private fun withExitTrap(block: (ExitTrap) -> Unit) {
        val trap = ExitTrap()
        System.setSecurityManager(trap)
        try { block(trap) } finally { System.setSecurityManager(null) }
    }

    @Test
    fun closeAndRestartBroadcastsEndLockTaskAndExit() {
        val app = TestHost.prepare()
        TestHost.kioskHardware(app)
        val close = TestHost.launch()
        // The exit attempt throws inside the app's receiver, and the test then checks the state it
        // left behind.
        withExitTrap { trap ->
            app.sendBroadcast(Intent(AppDefaults.ACTION_CLOSE_APP).setPackage(app.packageName))
            TestHost.run(20)
            assertTrue(trap.exits > 0)
            assertTrue(close.get().isFinishing)
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState(close.get()))
        }
        close.pause().stop().destroy()

        val restart = TestHost.launch()
        withExitTrap { trap ->
            val before = System.currentTimeMillis()
            app.sendBroadcast(Intent(AppDefaults.ACTION_RESTART_APP).setPackage(app.packageName))
            TestHost.run(20)
            val after = System.currentTimeMillis()
            assertTrue(trap.exits > 0)
            // The alarm's PendingIntent must reopen MainActivity.
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            // 2000 ms after the moment the broadcast is handled, which lies within the run.
            assertTrue(alarm.triggerAtTime in before + 2000..after + 2000)
            assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
            assertTrue(restart.get().isFinishing)
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState(restart.get()))
        }
        restart.pause().stop().destroy()
    }
}

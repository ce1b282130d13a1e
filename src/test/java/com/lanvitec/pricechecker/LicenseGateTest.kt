/*
 * Launches the app with no kiosk hardware and no licence and checks the licence screen. The screen
 * shows a device ID made of four dash-joined groups of four characters and gives separate errors
 * for an empty key and a malformed one.
 */
package com.lanvitec.pricechecker

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    @Test
    fun unlicensedDeviceShowsLicenceScreenAndRefusesKeys() {
        TestHost.prepare()
        val controller = TestHost.launch()
        try {
            val activity = controller.get()
            val texts = TestHost.screenTexts(activity)
            assertTrue(texts.toString(), "Device Not Licensed" in texts)
            assertTrue(texts.toString(), texts.any { Regex("Device ID: [2-9A-HJ-NP-Z]{4}(-[2-9A-HJ-NP-Z]{4}){3}").matches(it) })

            TestHost.click(activity, "Activate")
            assertTrue("Please enter a license key." in TestHost.screenTexts(activity))

            // A malformed key is rejected and the device stays unlicensed.
            TestHost.typeInto(activity, "License Key", "ABCD-EFGH")
            TestHost.click(activity, "Activate")
            val after = TestHost.screenTexts(activity)
            assertTrue(after.toString(), "Invalid license key." in after)
            assertTrue("Device Not Licensed" in after)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}

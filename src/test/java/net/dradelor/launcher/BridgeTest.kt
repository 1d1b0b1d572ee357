/*
 * Checks, under Robolectric, the values the site reads through the bridge and the device actions
 * it can trigger. Each test starts the web activity with startWeb() and gets the bridge from it
 * with bridge(). Device state (Android ID, Wi-Fi info, install permission) is set through shadows
 * before or between bridge calls. Each action is followed by idle() before its effect is checked,
 * and nextStarted() is used to check started intents.
 */
package net.dradelor.launcher

import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import net.dradelor.launcher.Host.app
import net.dradelor.launcher.Host.bridge
import net.dradelor.launcher.Host.idle
import net.dradelor.launcher.Host.nextStarted
import net.dradelor.launcher.Host.startWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.net.Inet4Address
import java.net.InetAddress

/** Jobs 9 and 10: what the site reads and does through the `DradelorNative` interface. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Sets the connection info the WifiManager shadow reports, so the bridge's Wi-Fi getters see
     * this SSID and signal strength.
     */
    private fun connectWifi(ssid: String, rssi: Int = -50) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setRssi(rssi)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /**
     * A null id is written as is, which lets the tests cover a missing Android ID.
     */
    private fun androidId(id: String?) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

    @Test
    fun deviceFactsReachTheSite() {
        androidId("8f3a2c")
        connectWifi("Living Room", rssi = -52)
        val bridge = bridge(startWeb().get())

        assertEquals("1.5.3", bridge.getLauncherVersion())
        // The Android ID "8f3a2c" is expected back with the "and-" prefix, giving "and-8f3a2c".
        assertEquals("and-8f3a2c", bridge.getStableDeviceId())
        assertEquals("Living Room", bridge.getWifiSsid())
        assertEquals(-52, bridge.getWifiRssi())
        assertTrue(bridge.isDefaultHome())
        // Flipping the permission both ways shows the bridge reads it on each call and does not
        // cache the first answer.
        for (granted in listOf(false, true)) {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(granted)
            assertEquals(granted, bridge.hasInstallPermission())
        }
        // In this environment the screenshot call is expected to report failure.
        assertFalse(bridge.captureScreenshot())
        val ip = bridge.getLocalIp()
        // The test host may have no usable address, so the format is checked only when an IP comes
        // back: it must parse as IPv4 and must not be loopback.
        if (ip.isNotEmpty()) {
            val address = InetAddress.getByName(ip)
            assertTrue(ip, address is Inet4Address && !address.isLoopbackAddress)
        }
    }

    @Test
    fun deviceIdIsEmptyForABlankOrPlaceholderAndroidId() {
        val bridge = bridge(startWeb().get())
        // A null, a blank and the listed placeholder value must each give an empty id rather than
        // a prefixed one.
        for (id in listOf(null, " ", "9774d56d682e549c")) {
            androidId(id)
            assertEquals("'$id'", "", bridge.getStableDeviceId())
        }
    }

    @Test
    fun ssidIsEmptyWhenUnknown() {
        val bridge = bridge(startWeb().get())
        for (ssid in listOf("", "<unknown ssid>")) { // read back as <unknown ssid>, bare and quoted
            connectWifi(ssid)
            assertEquals("'$ssid'", "", bridge.getWifiSsid())
        }
    }

    @Test
    fun deviceActionsFromTheSite() {
        val activity = startWeb().get()
        val bridge = bridge(activity)
        val web = shadowOf(Host.web(activity))

        // The flag is cleared first, so the later check proves that setKeepScreenOn(true) is what
        // sets it.
        bridge.setKeepScreenOn(false)
        idle()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bridge.setKeepScreenOn(true)
        idle()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        bridge.requestBecomeDefaultHome()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already your Home app"))

        bridge.clearWebViewCache()
        idle()
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled() && web.wasClearFormDataCalled())

        bridge.openWifiSettings()
        idle()
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted()?.action)

        bridge.openInstallPermissionSettings()
        idle()
        // The !! fails the test if no activity was started.
        val install = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.action)
        assertEquals(Uri.parse("package:net.dradelor.launcher"), install.data)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Allow from this source"))

        bridge.rebootDevice()
        idle()
        // Rebooting is only counted by the PowerManager shadow, so the device is not restarted.
        assertEquals(1, shadowOf(app.getSystemService(PowerManager::class.java)).timesRebooted)

        // The process exits 200 ms after relaunchApp: the clock stays short of that.
        bridge.relaunchApp()
        idle()
        val relaunch = nextStarted()!!
        assertEquals(SplashActivity::class.java.name, relaunch.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Only these two bits are masked, so other flags on the intent do not fail the check.
        assertEquals(flags, relaunch.flags and flags)
        // Relaunching also finishes the current activity.
        assertTrue(activity.isFinishing)
    }
}

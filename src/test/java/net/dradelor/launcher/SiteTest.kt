/*
 * Checks how WebActivity loads the site, falls back to an offline overlay, chooses which links
 * stay in the WebView and locks keys once the site is loaded. The tests observe the app only
 * through Host: the shadow WebView's last loaded URL, started intents, overlay visibility and the
 * WebViewClient the activity installed. To prove the site loads only once, each test first browses
 * to a further page and then lets retries and network callbacks run. A second load would make the
 * site URL the last loaded one again.
 */
package net.dradelor.launcher

import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import net.dradelor.launcher.Host.app
import net.dradelor.launcher.Host.idle
import net.dradelor.launcher.Host.lastLoaded
import net.dradelor.launcher.Host.nextStarted
import net.dradelor.launcher.Host.startWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 5, 7 and 8: loading the TV site, the offline screen, the link policy and the kiosk lock. */
@RunWith(RobolectricTestRunner::class)
class SiteTest {
    /**
     * Only the URL and the main-frame flag vary; the other members are fixed values for a plain
     * GET with a gesture.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Kotlin's `or` does not short-circuit, so the up event is sent even when the down was
     * consumed; the result is true if either was handled.
     */
    private fun WebActivity.press(keyCode: Int): Boolean =
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) or dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))

    /** The page moves on inside the site, so a second load of the site would show. */
    private fun WebActivity.browseOn() = Host.web(this).loadUrl("https://dradelor.net/tv/next")

    @Test
    fun onlineLoadsTheSiteOnceLocksTheKeysAndLeavingRestartsTheSplash() {
        Host.goOnline()
        val controller = startWeb()
        val web = controller.get()
        // Online at creation, the site loads straight away.
        assertEquals(Host.SITE, lastLoaded(web))
        web.browseOn()
        // A network callback plus ten seconds of idling must not load the site a second time.
        Host.goOnline(announce = true)
        idle(10_000)
        assertEquals("https://dradelor.net/tv/next", lastLoaded(web))

        // Once the site is up, Back, Home and recent-apps are all consumed, so the activity stays
        // open.
        for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH)) {
            assertTrue(web.press(key))
        }
        assertFalse(web.isFinishing)
        // userLeaving simulates the user leaving, which must start the splash again.
        controller.userLeaving()
        assertEquals(SplashActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun beforeTheSiteLoadedKeysPassAndLeavingStartsNothing() {
        val controller = startWeb()
        // Before the site loads, leaving starts nothing and Back is passed on, which finishes the
        // activity.
        controller.userLeaving()
        assertTrue(controller.get().press(KeyEvent.KEYCODE_BACK))
        assertTrue(controller.get().isFinishing)
        assertNull(nextStarted())
    }

    @Test
    fun offlineShowsTheOverlayOpensWifiAndLoadsTheSiteOnceWhenBackOnline() {
        val createdAt = SystemClock.uptimeMillis()
        val web = startWeb().get()
        val wifiButton = web.findViewById<View>(R.id.openWifiButton)
        assertTrue(web.findViewById<View>(R.id.offlineOverlay).isShown)
        // The Wi-Fi button takes focus as the offline screen appears.
        assertTrue(wifiButton.isFocused)
        wifiButton.performClick()
        // A click opens the Wi-Fi panel at once.
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted()?.action)

        // The offline screen also opens the panel by itself 1500 ms after creation; at 1499 ms
        // nothing more has started.
        Host.idleUntil(createdAt + 1499)
        assertNull(nextStarted())
        Host.idle(1)
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted()?.action)

        // Still offline at 6000 ms, nothing has loaded.
        Host.idleUntil(createdAt + 6000)
        assertNull(lastLoaded(web))
        Host.goOnline()
        // No callback is sent, yet the site must be loaded by 9000 ms, found by the activity on
        // its own.
        Host.idleUntil(createdAt + 9000)
        assertEquals(Host.SITE, lastLoaded(web))
        assertFalse(web.findViewById<View>(R.id.offlineOverlay).isShown)
        web.browseOn()
        // Further idling must not reload the site over the newer page.
        idle(10_000)
        assertEquals("https://dradelor.net/tv/next", lastLoaded(web))
    }

    @Test
    fun aClosedOfflineScreenNeitherRetriesNorOpensWifi() {
        val controller = startWeb()
        // Once the activity is destroyed, neither the retry nor the automatic Wi-Fi opening may
        // run.
        controller.pause().stop().destroy()
        Host.goOnline()
        idle(10_000)
        assertNull(lastLoaded(controller.get()))
        assertNull(nextStarted())
    }

    @Test
    fun networkComingUpLoadsTheSiteOnlyOnce() {
        val web = startWeb().get()
        // Here the network callback brings the load: idle() runs only what is due now.
        Host.goOnline(announce = true)
        idle()
        assertEquals(Host.SITE, lastLoaded(web))
        web.browseOn()
        idle(10_000)
        assertEquals("https://dradelor.net/tv/next", lastLoaded(web))
    }

    @Test
    fun wifiSettingsFallBackInOrderToTheFirstThatExists() {
        // checkActivities makes startActivity throw for intents that nothing resolves, so only
        // registered screens can start.
        shadowOf(app).checkActivities(true)
        val web = startWeb().get()
        // Screens are registered from least to most preferred, and each click must open the newest
        // one.
        for (action in listOf(Settings.ACTION_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_WIFI_SETTINGS)) {
            Host.resolvable(android.content.Intent(action))
            web.findViewById<View>(R.id.openWifiButton).performClick()
            assertEquals(action, nextStarted()?.action)
        }
    }

    @Test
    fun onlyAMainFrameErrorBringsUpTheOfflineScreen() {
        Host.goOnline()
        val web = startWeb().get()
        val client = shadowOf(Host.web(web)).webViewClient
        // An error in a subresource must leave the site showing.
        client.onReceivedError(Host.web(web), request("https://dradelor.net/app.js", mainFrame = false), null)
        assertFalse(web.findViewById<View>(R.id.offlineOverlay).isShown)
        client.onReceivedError(Host.web(web), request(Host.SITE), null)
        assertTrue(web.findViewById<View>(R.id.offlineOverlay).isShown)
    }

    @Test
    fun linksOutsideTheSiteOpenInAnotherApp() {
        Host.goOnline()
        val web = startWeb().get()
        val client = shadowOf(Host.web(web)).webViewClient
        // Same-site URLs, a subdomain and mixed-case scheme and host all return false, so the
        // WebView loads them itself.
        for (url in listOf("https://dradelor.net/tv/settings", "https://tv.dradelor.net/", "HTTPS://Dradelor.NET/x")) {
            assertFalse(url, client.shouldOverrideUrlLoading(Host.web(web), request(url)))
        }
        assertFalse(client.shouldOverrideUrlLoading(Host.web(web), request("https://dradelor.net/frame", mainFrame = false)))
        // A frame of another origin would see DradelorNative: it is cancelled, and opens nowhere.
        assertTrue(client.shouldOverrideUrlLoading(Host.web(web), request("https://ads.example/frame", mainFrame = false)))
        // The cancelled frame must not have started any activity.
        assertNull(nextStarted())
        // Plain http, look-alike hosts and mail links are kept out of the WebView and passed to
        // another app, with the URL as the intent's data.
        for (url in listOf("http://dradelor.net/tv", "https://evil-dradelor.net/", "https://dradelor.net.evil.com/",
                "mailto:help@dradelor.net")) {
            assertTrue(url, client.shouldOverrideUrlLoading(Host.web(web), request(url)))
            assertEquals(Uri.parse(url), nextStarted()?.data)
        }
    }
}

/*
 * Fixture shared by the Robolectric tests. It reaches the application, builds WebActivity from an
 * explicit intent and advances the paused main looper by exact milliseconds. It fakes device state
 * through shadows: network capabilities, which package resolves for the Home intent and which
 * settings screens exist. It also reads back what the app did: started intents, the WebView's last
 * loaded URL and the registered JavaScript interface. Everything set here lives in Robolectric's
 * per-test environment.
 */
package net.dradelor.launcher

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The device state the tests set, and the app started as the splash starts it. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    const val SITE = "https://dradelor.net/tv"
    private val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is fully on
     * screen.
     */
    fun startWeb(): ActivityController<WebActivity> =
        Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)).setup()

    /**
     * idleFor moves the looper clock forward by ms and runs everything due by then; 0 runs only
     * what is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Turns an absolute uptime into a delta: with the clock at created+0, a deadline of
     * created+1199 idles 1199 ms.
     */
    fun idleUntil(uptimeMillis: Long) = idle(uptimeMillis - SystemClock.uptimeMillis())

    /** Wi-Fi comes up; with [announce] the system tells the registered callbacks too. */
    fun goOnline(announce: Boolean = false) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the INTERNET capability, so code that reads the capabilities
        // now sees a connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Without announce, registered network callbacks hear nothing; only code that reads the
        // state itself sees the change.
        if (announce) shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** Another launcher becomes the default Home app. */
    fun otherHomeIsDefault() = shadowOf(app.packageManager).addResolveInfoForIntent(homeIntent, resolveInfo("com.other.home"))

    /**
     * Once the other launcher is removed, no rival package resolves for the Home intent.
     */
    fun dradelorBecomesDefaultHome() = shadowOf(app.packageManager).removeResolveInfosForIntent(homeIntent, "com.other.home")

    /** A Settings screen for [intent] exists on this device. */
    fun resolvable(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent, resolveInfo("com.android.settings"))

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun web(activity: WebActivity): WebView = activity.findViewById(R.id.web)

    fun lastLoaded(activity: WebActivity): String? = shadowOf(web(activity)).lastLoadedUrl

    /**
     * The cast fails if nothing is registered under this name or the object has another type.
     */
    fun bridge(activity: WebActivity) = shadowOf(web(activity)).getJavascriptInterface("DradelorNative") as WebActivity.NativeBridge

    /**
     * Only the package and activity name are filled, enough for the package manager shadow to
     * report a match.
     */
    private fun resolveInfo(pkg: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
    }
}

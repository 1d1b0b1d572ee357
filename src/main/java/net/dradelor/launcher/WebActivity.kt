package net.dradelor.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var offlineOverlay: android.view.View
    private val handler = Handler(Looper.getMainLooper())

    // Set once the site has been loaded; from then on Home, Back and Recents
    // are swallowed.
    private var hasBeenOnline = false
    /**
     * Kept only in memory. After a restart, hasOfferedHomePicker keeps the wizard from coming
     * back.
     */
    private var homeStepSkipped = false
    private lateinit var homeOverlay: android.view.View
    /**
     * Also read by netCallback and the Home banner, so neither acts while the wizard is showing.
     */
    private var homeStepVisible = false
    private val prefs by lazy { getSharedPreferences("dradelor_onboarding", MODE_PRIVATE) }
    private fun hasOfferedHomePicker() = prefs.getBoolean("home_picker_offered", false)
    private fun markHomePickerOffered() = prefs.edit().putBoolean("home_picker_offered", true).apply()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // Hide the status bar and navigation bar.
        hideSystemUi()
        // The screen stays on by default. NativeBridge.setKeepScreenOn can clear the flag.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Register a network callback (works even if connectivity flips off/on)
        cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Registration failures are ignored. In that case only the isOnline polling loads the
        // site.
        try { cm.registerDefaultNetworkCallback(netCallback) } catch (_: Throwable) {}

        web = findViewById(R.id.web)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        homeOverlay = findViewById(R.id.homeOverlay)

        findViewById<Button>(R.id.openWifiButton).setOnClickListener { openWifiSettings() }
        findViewById<Button>(R.id.setHomeButton).setOnClickListener {
            updateWizardStatus("clicked · opening Settings…")
            requestHomeRole()
        }
        findViewById<Button>(R.id.skipHomeButton).setOnClickListener {
            // Respect "Skip for now" — drop straight to wifi/web without
            // re-prompting.
            homeStepSkipped = true
            // The overlay is hidden first, so the WebView is visible before proceedFromHomeStep
            // loads into it.
            hideHomeOverlay()
            proceedFromHomeStep()
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Append the launcher token to the default user agent.
            userAgentString = "$userAgentString DradelorLauncher/${BuildConfig.VERSION_NAME}"
        }
        // Near-black background (0xFF05030A) so the WebView paints dark on its first frame
        web.setBackgroundColor(0xFF05030A.toInt())

        // NativeBridge — the website talks to Android through this.
        web.addJavascriptInterface(NativeBridge(), "DradelorNative")

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                // Each new page load, including a retry, starts by hiding the offline overlay.
                offlineOverlay.visibility = android.view.View.GONE
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                // Site pages return false, so the WebView loads them itself. A subframe away from
                // the site is cancelled, as every frame sees DradelorNative; a main frame opens in
                // another app.
                if (isSiteUri(uri)) return false
                if (!request.isForMainFrame) return true
                // Pages outside the site open in another app instead of
                // in this WebView, which exposes DradelorNative.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) {}
                return true
            }
            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Failed subresources leave the page alone. Only a failed main document brings up
                // the offline overlay and the retry loop.
                if (req?.isForMainFrame == true) showOfflineAndRetry()
            }
        }

        // Branch on whether Dradelor is already default and whether the Home
        // picker was offered before.
        if (isDradelorDefaultHome()) {
            proceedFromHomeStep()
        } else if (hasOfferedHomePicker()) {
            // Already offered once before — don't re-prompt.
            Log.i("DradelorWizard", "home picker already offered previously; skipping wizard")
            proceedFromHomeStep()
        } else {
            showHomeOverlay()
            // Marked before the delayed call, so a restart or crash during onboarding never shows
            // the wizard a second time.
            markHomePickerOffered()
            // After a short delay, open the Home settings automatically unless
            // the user skipped or Dradelor became default meanwhile.
            handler.postDelayed({
                // Re-checked when the timer fires, 1200 ms later, because Skip or a Home change
                // may have happened meanwhile.
                if (!isDradelorDefaultHome() && !homeStepSkipped) {
                    requestHomeRole()
                }
            }, 1200)
        }
    }

    private fun isSiteUri(uri: Uri): Boolean {
        // The scheme must be https, so an http link to the same host also opens outside the
        // WebView.
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        // The leading dot keeps look-alike hosts out. "tv.dradelor.net" matches, but "otherdradelor.net"
        // does not.
        return host == "dradelor.net" || host.endsWith(".dradelor.net")
    }

    private fun proceedFromHomeStep() {
        if (isOnline()) {
            // Set before loading. It switches on key swallowing, stops netCallback from loading a
            // second time and cancels the pending Wi-Fi settings jump.
            hasBeenOnline = true
            web.loadUrl("https://dradelor.net/tv")
        } else {
            showOfflineAndRetry()
            // After 1500 ms, Wi-Fi settings open only if no path has reached the site in the
            // meantime.
            handler.postDelayed({ if (!hasBeenOnline) openWifiSettings() }, 1500)
        }
    }

    private fun showHomeOverlay() {
        homeStepVisible = true
        homeOverlay.visibility = android.view.View.VISIBLE
        offlineOverlay.visibility = android.view.View.GONE
        // The WebView is hidden during the wizard so it cannot take D-pad focus.
        web.visibility = android.view.View.GONE
        // Defuse any WebView focus so D-pad events can't leak away from the
        // onboarding buttons while the overlay is up.
        web.clearFocus()
        // Refresh the debug footer so the user can see what the launcher
        // knows about the TV before pressing.
        refreshWizardStatus("wizard shown")
        // Force explicit focus on the CTA so D-pad navigation starts there.
        val cta = findViewById<Button>(R.id.setHomeButton)
        cta.isFocusable = true
        cta.isFocusableInTouchMode = true
        // Posted so the focus request runs after the overlay has been laid out as VISIBLE.
        cta.post { cta.requestFocus() }
    }

    private fun hideHomeOverlay() {
        homeStepVisible = false
        homeOverlay.visibility = android.view.View.GONE
        web.visibility = android.view.View.VISIBLE
    }

    private fun refreshWizardStatus(action: String = "") {
        val home = if (isDradelorDefaultHome()) "held" else "not held"
        val online = if (isOnline()) "yes" else "no"
        val sdk = Build.VERSION.SDK_INT
        val suffix = if (action.isNotEmpty()) " · $action" else ""
        // For example: "v1.5.3 · sdk=30 · home=not held · online=yes · wizard shown".
        updateWizardStatus("v${BuildConfig.VERSION_NAME} · sdk=$sdk · home=$home · online=$online$suffix")
    }

    private fun updateWizardStatus(text: String) {
        try {
            val v = findViewById<android.widget.TextView>(R.id.homeWizardStatus)
            // findViewById returns null if the layout lacks the view, so the text is then silently
            // not set.
            v?.text = text
        } catch (_: Throwable) {}
    }

    override fun onResume() {
        super.onResume()
        // If Dradelor became the Home app while the wizard was up, continue past it.
        if (homeStepVisible && isDradelorDefaultHome()) {
            hideHomeOverlay()
            proceedFromHomeStep()
        }
        // Nudge the user to set Dradelor as home.
        maybePromptSetAsHome()
        // Check whether a newer launcher build is available.
        LauncherUpdater.maybeCheck(this, "https://dradelor.net")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Whenever focus returns to the Activity (e.g. back from a home-picker
        // dialog), re-poll. If we became default, skip the wizard and load.
        if (hasFocus && homeStepVisible && isDradelorDefaultHome()) {
            hideHomeOverlay()
            proceedFromHomeStep()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterNetworkCallback throws if the callback was never registered, which is why the
        // call is wrapped.
        try { cm.unregisterNetworkCallback(netCallback) } catch (_: Throwable) { /* already unregistered */ }
        // The retry loop, the wizard and Wi-Fi timers and bridge posts end with the activity.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Nudge: if Dradelor isn't the device home and the user hasn't dismissed it,
     * show the banner + focus the CTA. Runs on every onResume. Once the banner
     * is used or dismissed it is not shown again.
     */
    private var homePromptShown = false
    private fun hasDismissedHomeBanner() =
        prefs.getBoolean("home_banner_dismissed", false)
    private fun markHomeBannerDismissed() =
        prefs.edit().putBoolean("home_banner_dismissed", true).apply()

    private fun maybePromptSetAsHome() {
        if (isDradelorDefaultHome()) return
        if (homeStepVisible) return
        if (hasDismissedHomeBanner()) return   // user opted out forever
        // homePromptShown is set only by a click. Until then the banner is re-shown and refocused
        // on every resume, and after a click the stored flag keeps it hidden for good.
        if (homePromptShown) return

        // Layouts without the banner or its CTA skip the nudge. The dismiss view is optional.
        val banner = findViewById<android.view.View>(R.id.homeBanner) ?: return
        val cta = findViewById<Button>(R.id.homeBannerCta) ?: return
        val dismiss = findViewById<android.view.View>(R.id.homeBannerDismiss)
        banner.visibility = android.view.View.VISIBLE

        cta.setOnClickListener {
            requestHomeRole()
            banner.visibility = android.view.View.GONE
            homePromptShown = true
            markHomeBannerDismissed()
        }
        dismiss?.setOnClickListener {
            banner.visibility = android.view.View.GONE
            homePromptShown = true
            markHomeBannerDismissed()
        }

        // Defuse focus from the WebView so D-pad events land on the CTA.
        cta.post {
            web.clearFocus()
            cta.isFocusable = true
            cta.isFocusableInTouchMode = true
            cta.requestFocus()
        }
    }

    /**
     * With MATCH_DEFAULT_ONLY, the resolved activity is the chosen Home app. When no default is
     * set, the chooser resolves instead, its package differs and the result is false. Any
     * exception also gives false.
     */
    private fun isDradelorDefaultHome(): Boolean = try {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val pkg = resolved?.activityInfo?.packageName
        pkg == packageName
    } catch (_: Throwable) { false }

    /**
     * Open a screen where the user can pick Dradelor as the Home app. Tries a
     * list of Settings intents in order and starts the first one that
     * resolves on this device.
     */
    private fun requestHomeRole() {
        Log.i("DradelorWizard",
            "requestHomeRole() sdk=${Build.VERSION.SDK_INT} defaultAlready=${isDradelorDefaultHome()}")
        if (isDradelorDefaultHome()) {
            // Already default: continue past the wizard.
            refreshWizardStatus("already home · continuing")
            Toast.makeText(this, "Dradelor is already your Home app · continuing",
                Toast.LENGTH_SHORT).show()
            hideHomeOverlay()
            proceedFromHomeStep()
            return
        }

        // The first entry that resolves and starts wins, so order is priority. On most devices
        // HOME_SETTINGS is tried before the role request.
        val attempts = mutableListOf<Pair<String, Intent>>()

        // Primary: HOME_SETTINGS, then the default-apps screen as fallback.
        attempts += "HOME_SETTINGS" to Intent(Settings.ACTION_HOME_SETTINGS)

        attempts += "MANAGE_DEFAULT_APPS" to Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)

        // Role request intent (Q+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val rm = getSystemService(ROLE_SERVICE) as? android.app.role.RoleManager
                // The role intent is added only when ROLE_HOME exists on the device and is not
                // already held.
                if (rm != null && rm.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)
                    && !rm.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
                    attempts += "ROLE_HOME" to rm.createRequestRoleIntent(
                        android.app.role.RoleManager.ROLE_HOME
                    )
                }
            } catch (t: Throwable) { Log.w("DradelorWizard", "RoleManager unavailable", t) }
        }

        // Last-ditch universal Settings entries.
        attempts += "APPLICATION_SETTINGS" to Intent(Settings.ACTION_APPLICATION_SETTINGS)
        attempts += "SETTINGS_ROOT" to Intent(Settings.ACTION_SETTINGS)

        for ((label, intent) in attempts) {
            try {
                // The flag is added before resolving, so whichever entry starts opens in its own
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Verify the activity actually exists on this device before
                // trying to start it.
                if (intent.resolveActivity(packageManager) == null) {
                    Log.w("DradelorWizard", "$label · no resolver on this device")
                    continue
                }
                startActivity(intent)
                refreshWizardStatus("opened $label")
                // Explicit next step on-screen.
                Toast.makeText(this,
                    "Pick \"Dradelor\" as the Home app, then press Back to return here.",
                    Toast.LENGTH_LONG).show()
                return
            } catch (t: Throwable) {
                Log.w("DradelorWizard", "$label failed", t)
            }
        }

        // Nothing could be opened; the user has to go to Settings manually.
        refreshWizardStatus("no Settings activity found · manual required")
        Toast.makeText(this,
            "Your TV blocks apps from opening Settings. On your remote, press the Settings key, then find \"Home app\" or \"Default apps\" and pick Dradelor.",
            Toast.LENGTH_LONG).show()
    }

    private lateinit var cm: ConnectivityManager

    /**
     * Registered with registerDefaultNetworkCallback, so this fires on changes to the default
     * network. It runs off the main thread, hence the post.
     */
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                handler.post {
                    // Only auto-kick the SPA load when we're *not* on the home
                    // step. This avoids nudging users past the wizard when the
                    // network comes up during onboarding.
                    if (!hasBeenOnline && !homeStepVisible) {
                        hasBeenOnline = true
                        offlineOverlay.visibility = android.view.View.GONE
                        web.loadUrl("https://dradelor.net/tv")
                    }
                }
            }
        }
    }

    /**
     * Only the INTERNET capability is checked, so a network that declares it counts as online even
     * before it is validated.
     */
    private fun isOnline(): Boolean {
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Show overlay and re-check network every 3s — covers flaky wifi */
    private fun showOfflineAndRetry() {
        // Each call schedules exactly one follow-up 3000 ms later. The loop repeats until
        // isOnline() is true, then loads the site and stops. It also stops once another path
        // (netCallback, a page start) has hidden the overlay, so the site is not loaded twice.
        offlineOverlay.visibility = android.view.View.VISIBLE
        // Put focus on the Wi-Fi button.
        findViewById<Button>(R.id.openWifiButton).post { findViewById<Button>(R.id.openWifiButton).requestFocus() }
        handler.postDelayed({
            if (offlineOverlay.visibility != android.view.View.VISIBLE) return@postDelayed
            if (isOnline()) {
                hasBeenOnline = true
                offlineOverlay.visibility = android.view.View.GONE
                web.loadUrl("https://dradelor.net/tv")
            } else showOfflineAndRetry()
        }, 3000)
    }

    private fun openWifiSettings() {
        // listOfNotNull drops the panel entry on older SDKs. The first action whose start does not
        // throw wins, and general Settings comes last.
        val targets = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Settings.Panel.ACTION_WIFI else null,
            Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS
        )
        for (action in targets) {
            try {
                startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: Throwable) {
                // try next action
            }
        }
    }

    /**
     * Immersive mode: hide the status bar and the navigation bar.
     */
    private fun hideSystemUi() {
        // API 30+ hides the bars through the insets controller. Older versions use the sticky
        // immersive flags, which re-hide the bars after a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }

    // Once the site has loaded, swallow Home, Back and Recents; before that,
    // keys behave normally.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Until the site has loaded, keys pass through so the user can still leave during
        // onboarding or while offline.
        if (!hasBeenOnline) {
            return super.onKeyDown(keyCode, event)
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_APP_SWITCH -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onBackPressed() {
        // Once online, Back is ignored.
        if (!hasBeenOnline) super.onBackPressed()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // When the user navigates away after the site has loaded, SplashActivity is started again.
        if (hasBeenOnline) {
            startActivity(Intent(this, SplashActivity::class.java))
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread.
     * Anything that touches views, the window or activity starts is posted to handler, while plain
     * getters compute in place.
     */
    inner class NativeBridge {
        @JavascriptInterface
        fun setKeepScreenOn(keepOn: Boolean) {
            handler.post {
                if (keepOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        /** Put the TV into standby from the web UI. */
        @JavascriptInterface
        fun tvStandby(): Boolean = TvPower.sendStandby(this@WebActivity)

        /** Wake the TV from the web UI. */
        @JavascriptInterface
        fun tvWake(): Boolean = TvPower.sendWake(this@WebActivity)

        /** Is our launcher currently claiming the Home intent on this device? */
        @JavascriptInterface
        fun isDefaultHome(): Boolean = this@WebActivity.isDradelorDefaultHome()

        /**
         * Ask the OS to re-present the "set default Home" picker. Safe to call
         * any number of times — short-circuits if we are already default.
         */
        @JavascriptInterface
        fun requestBecomeDefaultHome() {
            handler.post { this@WebActivity.requestHomeRole() }
        }

        /** Launcher version reported to the site. */
        @JavascriptInterface
        fun getLauncherVersion(): String = BuildConfig.VERSION_NAME

        /**
         * Per-device identity derived from ANDROID_ID, prefixed with "and-".
         * Empty string if the id is missing, blank or the known placeholder
         * value.
         */
        @JavascriptInterface
        fun getStableDeviceId(): String = try {
            val raw = Settings.Secure.getString(this@WebActivity.contentResolver, Settings.Secure.ANDROID_ID)
            // Null, blank or the listed value all give "". Otherwise "abc123" becomes
            // "and-abc123".
            if (raw.isNullOrBlank() || raw == "9774d56d682e549c") "" else "and-$raw"
        } catch (_: Throwable) { "" }

        @JavascriptInterface
        fun checkForUpdateNow() {
            LauncherUpdater.maybeCheck(this@WebActivity, "https://dradelor.net", true)
        }

        /** First IPv4 address of an active, non-loopback, non-virtual
         *  interface. Returns empty string if none is found. */
        @JavascriptInterface
        fun getLocalIp(): String {
            return try {
                val ifaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return ""
                for (nif in ifaces.asSequence()) {
                    if (!nif.isUp || nif.isLoopback || nif.isVirtual) continue
                    for (addr in nif.inetAddresses.asSequence()) {
                        if (addr.isLoopbackAddress) continue
                        val host = addr.hostAddress ?: continue
                        if (host.contains(".") && !host.contains(":")) return host
                    }
                }
                ""
            } catch (_: Throwable) { "" }
        }

        /**
         * Current Wi-Fi SSID as shown by the Android Wi-Fi subsystem.
         * Returns the network name WITHOUT quotes (Android passes them up
         * wrapped; we strip). Empty string if not connected or unknown.
         */
        @JavascriptInterface
        fun getWifiSsid(): String {
            return try {
                @Suppress("DEPRECATION")
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as? android.net.wifi.WifiManager ?: return ""
                @Suppress("DEPRECATION")
                val info = wm.connectionInfo ?: return ""
                val raw = info.ssid ?: return ""
                // "\"Home\"" becomes "Home". A lone quote character passes both checks, so
                // substring(1, 0) throws and the catch returns "".
                val cleaned = if (raw.startsWith("\"") && raw.endsWith("\"")) raw.substring(1, raw.length - 1) else raw
                // Both placeholder forms are reported to the site as "".
                when (cleaned) {
                    "<unknown ssid>" -> ""
                    "0x" -> ""
                    else -> cleaned
                }
            } catch (_: Throwable) { "" }
        }

        /** Wi-Fi signal strength in dBm (e.g., -52 = strong, -80 = weak). */
        @JavascriptInterface
        fun getWifiRssi(): Int {
            return try {
                @Suppress("DEPRECATION")
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as? android.net.wifi.WifiManager ?: return 0
                @Suppress("DEPRECATION")
                wm.connectionInfo?.rssi ?: 0
            } catch (_: Throwable) { 0 }
        }

        /**
         * Restart the launcher: start its launch activity in a fresh task,
         * finish this activity and then end the process.
         */
        @JavascriptInterface
        fun relaunchApp() {
            handler.post {
                try {
                    val ctx = applicationContext
                    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                    if (intent != null) {
                        // CLEAR_TASK together with NEW_TASK replaces any existing task for the
                        // launch activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        ctx.startActivity(intent)
                    }
                    // Finish and exit happen even when no launch intent exists.
                    this@WebActivity.finish()
                    // Give Android ~200ms to tear down the activity, then
                    // exit the process. Posted on a new Handler, since onDestroy clears the activity's.
                    Handler(Looper.getMainLooper()).postDelayed({ try { Runtime.getRuntime().exit(0) } catch (_: Throwable) {} }, 200)
                } catch (_: Throwable) {}
            }
        }

        /**
         * Clear the WebView's HTTP cache, history, form data, cookies and
         * WebStorage.
         */
        @JavascriptInterface
        fun clearWebViewCache() {
            handler.post {
                try {
                    web.clearCache(true)
                    web.clearHistory()
                    web.clearFormData()
                    // removeAllCookies runs asynchronously, and flush writes the cookie store to
                    // disk.
                    android.webkit.CookieManager.getInstance().removeAllCookies(null)
                    android.webkit.CookieManager.getInstance().flush()
                    android.webkit.WebStorage.getInstance().deleteAllData()
                } catch (_: Throwable) {}
            }
        }

        /**
         * Open Android's Wi-Fi settings panel (API 29+) or fall back
         * to the classic Wi-Fi settings activity.
         */
        @JavascriptInterface
        fun openWifiSettings() {
            handler.post {
                try {
                    // API 29+ opens the Wi-Fi panel, and older versions open the full Wi-Fi
                    // settings screen.
                    val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        Settings.Panel.ACTION_WIFI
                    else
                        Settings.ACTION_WIFI_SETTINGS
                    val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (_: Throwable) {}
            }
        }

        /**
         * Whether Dradelor is allowed to install unknown APKs (Android 8+
         * "Install unknown apps" special access). Always true below Android 8.
         */
        @JavascriptInterface
        fun hasInstallPermission(): Boolean = try {
            // Below API 26 there is no per-app toggle, so true is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
            else packageManager.canRequestPackageInstalls()
        } catch (_: Throwable) { false }

        /**
         * Open the Settings screen where "Install unknown apps" can be
         * enabled for Dradelor.
         */
        @JavascriptInterface
        fun openInstallPermissionSettings() {
            handler.post {
                try {
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        // The package URI opens the toggle for this app rather than the whole
                        // list.
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:${packageName}"))
                    else
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    Toast.makeText(this@WebActivity,
                        "Please toggle ON \"Allow from this source\" so Dradelor can auto-update.",
                        Toast.LENGTH_LONG).show()
                } catch (_: Throwable) {
                    // Fall back to generic Settings.
                    try { startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
                }
            }
        }

        /**
         * Reboot the device. Only works if the app holds the REBOOT
         * permission; failures are ignored.
         */
        @JavascriptInterface
        fun rebootDevice() {
            handler.post {
                try {
                    val pm = applicationContext.getSystemService(Context.POWER_SERVICE)
                        // Without a PowerManager the call returns without doing anything.
                        as? android.os.PowerManager ?: return@post
                    pm.reboot(null)
                } catch (_: Throwable) {}
            }
        }

        /** Screen capture is not supported; always returns false. */
        @JavascriptInterface
        fun captureScreenshot(): Boolean {
            return false
        }
    }
}

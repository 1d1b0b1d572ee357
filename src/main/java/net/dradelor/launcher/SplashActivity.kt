/*
 * Shows a full-screen splash with the screen kept on, fades the logo and tagline in, then after a
 * fixed delay starts WebActivity with no transition and finishes itself. The pending handoff lives
 * on a main-thread handler that onDestroy clears, so a destroyed instance never launches anything.
 */
package net.dradelor.launcher

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Brief branded splash that fades in its logo and tagline, then hands off to [WebActivity].
 */
class SplashActivity : AppCompatActivity() {
    /**
     * Bound to the main looper so the delayed handoff runs on the UI thread, and so onDestroy can
     * cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        hideSystemUi()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val logo = findViewById<android.view.ViewGroup>(R.id.logo)
        val tagline = findViewById<TextView>(R.id.tagline)
        // Each alpha is zeroed before animating so the fade starts invisible; the logo fades over
        // 0–450 ms and the tagline over 250–800 ms, both well before the 1800 ms handoff.
        logo.alpha = 0f
        logo.animate().alpha(1f).setDuration(450).start()
        tagline.alpha = 0f
        tagline.animate().alpha(1f).setStartDelay(250).setDuration(550).start()

        handler.postDelayed({
            startActivity(Intent(this, WebActivity::class.java))
            // Zero animation resources suppress the window transition, and finishing removes the
            // splash from the back stack so Back from WebActivity cannot return here.
            overridePendingTransition(0, 0)
            finish()
        }, 1800)
    }

    // A splash destroyed before the handoff, e.g. recreated, hands off no more.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    private fun hideSystemUi() {
        // API 30 and above hide the bars through the insets controller, which may be null, leaving
        // them visible; older versions use the legacy flags, where immersive sticky lets a swipe
        // show the bars only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }

    // Back is ignored so the splash can't be dismissed.
    override fun onBackPressed() {}
}

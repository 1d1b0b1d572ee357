/*
 * Checks the launcher's start path. A BOOT_COMPLETED broadcast must start SplashActivity as the
 * root of a fresh task. The splash must then fade in its logo and tagline, ignore Back, and hand
 * off to WebActivity exactly 1800 ms after it is created. The main-looper clock moves only when
 * the test idles it through Host, so the test can check the millisecond before the hand-off and
 * the millisecond it happens.
 */
package net.dradelor.launcher

import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootAndSplashTest {
    private val app = Host.app

    @Test
    fun bootCompletedStartsSplashInNewClearedTask() {
        // setPackage limits the broadcast to receivers in this app's own package.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        Host.idle()

        val started = Host.nextStarted()!!
        assertEquals(SplashActivity::class.java.name, started.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags checks that each one is set and ignores any other flags the app
        // adds; with NEW_TASK alone the comparison would fail.
        assertEquals(flags, started.flags and flags)
    }

    @Test
    fun splashFadesInThenHandsOffToWebActivityAndIgnoresBack() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launch).create()
        // Deadlines below are measured from this uptime, taken just after create.
        val createdAt = SystemClock.uptimeMillis()
        val splash = controller.get()
        val logo = splash.findViewById<View>(R.id.logo)
        val tagline = splash.findViewById<View>(R.id.tagline)
        assertEquals(0f, logo.alpha)
        assertEquals(0f, tagline.alpha)
        // Showing the window runs the fades to their end.
        controller.start().postCreate(null).resume().visible()
        assertTrue(logo.isShown && tagline.isShown)
        assertEquals(1f, logo.alpha)
        assertEquals(1f, tagline.alpha)

        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // This stops one millisecond short of the deadline: even after Back, the splash has
        // neither finished nor started anything.
        Host.idleUntil(createdAt + 1799)
        assertFalse(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)

        // The last millisecond reaches 1800 ms, so the hand-off fires and the splash finishes.
        Host.idle(1)
        assertEquals(WebActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }
}

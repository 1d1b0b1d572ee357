/*
 * Covers the prompt to become the default Home app. @Before registers another launcher for the
 * Home intent, so WebActivity starts out not holding the role. The wizard overlay shows on the
 * first start only. Later starts show a banner until its CTA or dismiss button is used, and both
 * choices persist. Which settings screen a request opens depends on the intents Host.resolvable
 * has registered. The clock is advanced by hand to pin the automatic opening of Home settings at
 * 1200 ms.
 */
package net.dradelor.launcher

import android.app.role.RoleManager
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import net.dradelor.launcher.Host.app
import net.dradelor.launcher.Host.idle
import net.dradelor.launcher.Host.nextStarted
import net.dradelor.launcher.Host.resolvable
import net.dradelor.launcher.Host.startWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 6: the Home-app wizard on first run and the Home banner after it. */
@RunWith(RobolectricTestRunner::class)
class HomeWizardTest {
    /**
     * Runs before each test: another package resolves for the Home intent.
     */
    @Before
    fun notDefaultHome() = Host.otherHomeIsDefault()

    /**
     * isShown is true only if the view and all its ancestors are visible and attached to a window.
     */
    private fun WebActivity.shows(id: Int) = findViewById<View>(id).isShown

    @Test
    fun wizardShowsOnceAndOpensHomeSettingsAfter1200msAndOnSetAsHome() {
        resolvable(Intent(Settings.ACTION_HOME_SETTINGS))
        val createdAt = SystemClock.uptimeMillis()
        val web = startWeb().get()
        assertTrue(web.shows(R.id.homeOverlay))
        // The status line reports that the Home role is not held.
        assertTrue(web.findViewById<TextView>(R.id.homeWizardStatus).text.contains("home=not held"))

        // At 1199 ms nothing has opened; the next millisecond opens Home settings without any
        // click.
        Host.idleUntil(createdAt + 1199)
        assertNull(nextStarted())
        idle(1)
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted()?.action)
        // The Set-as-Home button opens the same screen at once, without idling.
        web.findViewById<View>(R.id.setHomeButton).performClick()
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted()?.action)

        // The offer is stored: a restart goes straight on.
        val again = startWeb().get()
        assertFalse(again.shows(R.id.homeOverlay))
        // With the wizard skipped and no network set, the offline overlay shows instead.
        assertTrue(again.shows(R.id.offlineOverlay))
    }

    @Test
    fun skipHidesTheWizardAndGoesOnWithoutOpeningSettings() {
        resolvable(Intent(Settings.ACTION_HOME_SETTINGS))
        // The device is online here, so going on after the skip means loading the site.
        Host.goOnline()
        val web = startWeb().get()
        web.findViewById<View>(R.id.skipHomeButton).performClick()
        // Idling well past 1200 ms shows that skipping also cancelled the automatic opening.
        idle(1200)
        assertFalse(web.shows(R.id.homeOverlay))
        assertEquals(Host.SITE, Host.lastLoaded(web))
        assertNull(nextStarted())
    }

    @Test
    fun becomingDefaultHomeWhileTheWizardShowsGoesOn() {
        Host.goOnline()
        val controller = startWeb()
        // Removing the other launcher makes this app the default; pause and resume make the
        // activity look again.
        Host.dradelorBecomesDefaultHome()
        controller.pause().resume()
        assertFalse(controller.get().shows(R.id.homeOverlay))
        assertEquals(Host.SITE, Host.lastLoaded(controller.get()))
        idle(1200)
        assertNull(nextStarted())
    }

    @Test
    fun homeAttemptsTakeTheFirstScreenThatResolvesInOrder() {
        val web = startWeb().get()
        val bridge = Host.bridge(web)
        bridge.requestBecomeDefaultHome()
        idle()
        // With no settings screen resolvable, the request can only explain itself in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("blocks apps"))

        val rm = app.getSystemService(RoleManager::class.java)
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_HOME)
        // A role request intent needs ROLE_HOME to be available in the RoleManager shadow.
        val role = rm.createRequestRoleIntent(RoleManager.ROLE_HOME)
        // Added from last to first: each new screen takes over.
        for (intent in listOf(Intent(Settings.ACTION_SETTINGS), Intent(Settings.ACTION_APPLICATION_SETTINGS), role,
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), Intent(Settings.ACTION_HOME_SETTINGS))) {
            // After each registration the request must start exactly this intent, beating every
            // screen registered before it.
            resolvable(intent)
            bridge.requestBecomeDefaultHome()
            idle()
            assertEquals(intent.action, nextStarted()?.action)
            // Drains any further started intents, so the next round reads only its own.
            while (nextStarted() != null) Unit
        }
    }

    @Test
    fun bannerShowsOnResumeWithFocusAndItsCtaAsksForHomeAndHidesItForGood() {
        resolvable(Intent(Settings.ACTION_HOME_SETTINGS))
        // A full first lifecycle records that the wizard was offered; the Home settings it opened
        // are drained on the next line.
        startWeb().pause().stop().destroy() // the wizard, offered once
        while (nextStarted() != null) Unit

        val controller = startWeb()
        val web = controller.get()
        idle()
        assertTrue(web.shows(R.id.homeBanner))
        // The CTA already holds focus when the banner appears.
        assertTrue(web.findViewById<View>(R.id.homeBannerCta).isFocused)
        web.findViewById<View>(R.id.homeBannerCta).performClick()
        assertFalse(web.shows(R.id.homeBanner))
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted()?.action)

        // The choice persists: neither a resume nor a new activity shows the banner again.
        controller.pause().resume()
        assertFalse(web.shows(R.id.homeBanner))
        assertFalse(startWeb().get().shows(R.id.homeBanner))
    }

    @Test
    fun bannerDismissHidesItForGood() {
        // One started and destroyed activity uses up the wizard, so the next start shows the
        // banner.
        startWeb().pause().stop().destroy()
        val web = startWeb().get()
        assertTrue(web.shows(R.id.homeBanner))
        web.findViewById<View>(R.id.homeBannerDismiss).performClick()
        assertFalse(web.shows(R.id.homeBanner))
        assertFalse(startWeb().get().shows(R.id.homeBanner))
    }
}

package net.dradelor.launcher

import net.dradelor.launcher.Host.app
import net.dradelor.launcher.Host.bridge
import net.dradelor.launcher.Host.startWeb
import net.dradelor.launcher.stubs.HdmiControlStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: the site turns the TV off and on over HDMI-CEC. */
@RunWith(RobolectricTestRunner::class)
class TvPowerTest {
    @Test
    fun standbyAndWakeReachTheTv() {
        val tv = HdmiControlStandIn()
        // The service is registered under its name string, so any object can stand in there.
        shadowOf(app).setSystemService("hdmi_control", tv)
        val bridge = bridge(startWeb().get())

        assertTrue(bridge.tvStandby())
        assertFalse(tv.tvOn)
        assertTrue(bridge.tvWake())
        assertTrue(tv.tvOn && tv.thisBoxIsActiveSource)
    }

    @Test
    fun withoutServiceClientOrWorkingCallItAnswersFalse() {
        val bridge = bridge(startWeb().get())
        for (service in listOf(null, HdmiControlStandIn(playbackDevice = false), Any())) {
            if (service != null) shadowOf(app).setSystemService("hdmi_control", service)
            assertFalse("$service", bridge.tvStandby())
            assertFalse("$service", bridge.tvWake())
        }
    }
}

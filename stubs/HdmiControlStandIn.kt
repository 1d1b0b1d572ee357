// Stand-in for the TV box's HDMI-CEC control service ("hdmi_control", the platform's
// HdmiControlManager) and for the TV on the other end of the cable. This machine has no CEC
// hardware, so tests put this object in the service's place. It has only the members that
// TvPower reaches by reflection, and keeps the TV's power state and active source.
package net.dradelor.launcher.stubs

import android.hardware.hdmi.HdmiPlaybackClient

class HdmiControlStandIn(private val playbackDevice: Boolean = true) {
    /** Whether the TV is on; a TV in standby is off. */
    var tvOn = true
        private set

    /** Whether the TV shows this box's HDMI input. */
    var thisBoxIsActiveSource = false
        private set

    /** A box that is not a CEC playback device has no playback client. */
    fun getPlaybackClient(): PlaybackClient? = if (playbackDevice) PlaybackClient() else null

    inner class PlaybackClient {
        fun sendStandbyCommand() {
            tvOn = false
            thisBoxIsActiveSource = false
        }

        fun oneTouchPlay(callback: HdmiPlaybackClient.OneTouchPlayCallback?) {
            tvOn = true
            thisBoxIsActiveSource = true
            callback?.onComplete(0) // HdmiControlManager.RESULT_SUCCESS
        }
    }
}

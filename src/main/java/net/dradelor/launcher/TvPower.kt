/*
 * Sends HDMI-CEC standby or one-touch-play commands by reflection on the hdmi_control system
 * service. Each public call checks for API 26, looks up the service, fetches its playback client
 * and invokes one method on it. Nothing is cached, so every call repeats the lookup. A missing
 * service or client returns false early with a specific log, and any reflective or command
 * exception is caught, logged and reported as false.
 */
package net.dradelor.launcher

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Drives CEC power via android.hardware.hdmi.HdmiPlaybackClient through reflection.
 * When the hdmi_control service or the playback client is unavailable, or the call
 * fails, these return false.
 */
object TvPower {
    private const val TAG = "TvPower"
    private const val HDMI_CONTROL_SERVICE = "hdmi_control"

    /**
     * Returns true only once sendStandbyCommand has returned without throwing; below API 26 it
     * returns false without logging.
     */
    fun sendStandby(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return runCatching {
            // Because runCatching is inline, this return exits sendStandby itself, skipping
            // getOrElse and its failure log.
            val mgr = ctx.getSystemService(HDMI_CONTROL_SERVICE) ?: run {
                Log.w(TAG, "No $HDMI_CONTROL_SERVICE service — device has no CEC hardware")
                return false
            }
            // getMethod sees public methods only; a NoSuchMethodException on firmware without it,
            // or an InvocationTargetException from the call, lands in getOrElse.
            val getClient = mgr.javaClass.getMethod("getPlaybackClient")
            val client = getClient.invoke(mgr) ?: run {
                Log.w(TAG, "No HdmiPlaybackClient — CEC disabled or device is not a playback source")
                return false
            }
            val m = client.javaClass.getMethod("sendStandbyCommand")
            m.invoke(client)
            Log.i(TAG, "CEC standby sent")
            true
        }.getOrElse { t ->
            Log.w(TAG, "CEC command failed: ${t.message}")
            false
        }
    }

    /**
     * Asks the connected TV to power on and switch to this HDMI input via oneTouchPlay.
     * Uses the callback overload if that class exists on this firmware, otherwise the
     * no-argument one. Best-effort: the TV may ignore the command.
     */
    fun sendWake(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return runCatching {
            val mgr = ctx.getSystemService(HDMI_CONTROL_SERVICE) ?: run {
                Log.w(TAG, "No $HDMI_CONTROL_SERVICE service — device has no CEC hardware")
                return false
            }
            val getClient = mgr.javaClass.getMethod("getPlaybackClient")
            val client = getClient.invoke(mgr) ?: run {
                Log.w(TAG, "No HdmiPlaybackClient — CEC disabled or device is not a playback source")
                return false
            }
            // The nested callback type is named with a dollar sign; when it cannot be loaded, null
            // selects the no-argument overload.
            val cbClass = try {
                Class.forName("android.hardware.hdmi.HdmiPlaybackClient\$OneTouchPlayCallback")
            } catch (e: ClassNotFoundException) {
                null
            }
            val m = if (cbClass != null) {
                client.javaClass.getMethod("oneTouchPlay", cbClass)
            } else {
                client.javaClass.getMethod("oneTouchPlay")
            }
            try {
                // One null argument is passed: for the callback overload it means no callback,
                // while for the no-argument overload the count mismatch raises
                // IllegalArgumentException. For example, without the callback class m is
                // oneTouchPlay(), this call throws, and the catch invokes it with no arguments.
                m.invoke(client, null)
            } catch (e: IllegalArgumentException) {
                client.javaClass.getMethod("oneTouchPlay").invoke(client)
            }
            // True means the call returned without an exception, not that the TV powered on or
            // switched input.
            Log.i(TAG, "CEC oneTouchPlay sent")
            true
        }.getOrElse { t ->
            Log.w(TAG, "CEC command failed: ${t.message}")
            false
        }
    }

    // Runs a block against the playback client; currently unused.
    @Suppress("unused")
    private fun withPlaybackClient(ctx: Context, block: (client: Any) -> Unit): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return runCatching {
            val mgr = ctx.getSystemService(HDMI_CONTROL_SERVICE) ?: run {
                Log.w(TAG, "No $HDMI_CONTROL_SERVICE service — device has no CEC hardware")
                return false
            }
            val getClient = mgr.javaClass.getMethod("getPlaybackClient")
            val client = getClient.invoke(mgr) ?: run {
                Log.w(TAG, "No HdmiPlaybackClient — CEC disabled or device is not a playback source")
                return false
            }
            block(client)
            true
        }.getOrElse { t ->
            Log.w(TAG, "CEC command failed: ${t.message}")
            false
        }
    }
}

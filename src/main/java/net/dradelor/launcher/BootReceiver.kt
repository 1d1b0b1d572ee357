package net.dradelor.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Launches [SplashActivity] in a fresh task when the OS finishes booting.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        val launch = Intent(ctx, SplashActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a receiver; CLEAR_TASK discards
            // any existing task first.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        ctx.startActivity(launch)
    }
}

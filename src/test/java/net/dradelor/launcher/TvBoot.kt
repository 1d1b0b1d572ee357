package net.dradelor.launcher

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start: Robolectric is this launcher's host here, so this plays the TV. A TV with Wi-Fi up
 * boots, delivers BOOT_COMPLETED through the manifest, creates each activity from the intent the
 * app starts, lets the splash run out and prints what shows. It asserts nothing and is no test:
 * run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner::class)
class TvBoot {
    private val app = Host.app

    @Test
    fun boot() {
        Host.goOnline()
        println("TV: boot completed")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        Host.idle()
        val splash = show(Host.nextStarted()!!)
        Host.idle(1800)
        val web = show(Host.nextStarted()!!)
        println("splash finished: ${splash.isFinishing}")
        for ((name, id) in listOf("offline overlay" to R.id.offlineOverlay, "Home wizard" to R.id.homeOverlay,
                "Home banner" to R.id.homeBanner)) {
            println("$name: " + if (web.findViewById<View>(id).isShown) "shown" else "hidden")
        }
        println("WebView loaded: ${Host.lastLoaded(web as WebActivity)}")
    }

    private fun show(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("showing ${type.simpleName}")
        return activity
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(TvBoot::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

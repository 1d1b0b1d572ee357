package net.dradelor.launcher

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import net.dradelor.launcher.Host.app
import net.dradelor.launcher.Host.nextStarted
import net.dradelor.launcher.stubs.ShadowSigningPackageManager
import net.dradelor.launcher.stubs.UpdateServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 12: the launcher updates itself from the update server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSigningPackageManager::class])
class UpdaterTest {
    private val pm get() = app.packageManager
    /**
     * A fixed test certificate; one test pits it against a different one.
     */
    private val ourCert = Signature(byteArrayOf(1, 2, 3, 4))
    /**
     * 4096 bytes counting 0 to 255 over and over, so overwriting them with zeros later changes the
     * content.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
    private val servers = mutableListOf<UpdateServerStandIn>()

    @Before
    fun installedAndAllowed() {
        // Gives the installed package signing info that names ourCert.
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(ourCert)
        shadowOf(pm).setCanRequestPackageInstalls(true)
    }

    @After
    fun stopServer() {
        servers.forEach { it.close() }
        apk.delete()
    }

    private fun signedBy(vararg certs: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(*certs)) }

    /** The server offers [version]; the download, once there, reads as [archive]. */
    private fun offer(version: String, archive: PackageInfo? = PackageInfo().apply {
        packageName = "net.dradelor.launcher"; signingInfo = signedBy(ourCert)
    }): String {
        val server = UpdateServerStandIn(apk, version).also { servers += it }
        // The path is in the cache directory, under a name that carries the version, so each offer
        // registers its own archive.
        if (archive != null) shadowOf(pm).setPackageArchiveInfo(File(app.cacheDir, "dradelor-launcher-v$version.apk").path, archive)
        return server.url
    }

    /**
     * Counts log lines under the updater's tag that contain text, so a test can wait for one more.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("LauncherUpdater").count { text in it.msg }

    /** Idles the main looper until [outcome] holds, for at most ten seconds. */
    private fun awaitOutcome(outcome: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!outcome()) {
            check(System.nanoTime() < end) { "no outcome in time" }
            Host.idle()
            // The sleep lets the background work progress between looper runs.
            Thread.sleep(10)
        }
        // A last idle runs anything posted just as the outcome came true.
        Host.idle()
    }

    private fun awaitToast(text: String) = awaitOutcome { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    private fun sessions() = pm.packageInstaller.mySessions

    private fun answer(sessionId: Int, fillIn: Intent) {
        val result = Intent(app, LauncherUpdater.InstallResultReceiver::class.java)
            .setAction("net.dradelor.launcher.SESSION_API_INSTALL_RESULT")
        // FLAG_NO_CREATE returns only an existing PendingIntent with this request code, so null
        // means the updater registered none for this session id; FLAG_MUTABLE lets the fill-in
        // extras merge on send.
        val pending = PendingIntent.getBroadcast(app, sessionId, result, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull(pending)
        // The fill-in carries the installer status, merged into the receiver's intent.
        pending.send(app, 0, fillIn)
        Host.idle()
    }

    @Test
    fun aNewerSignedUpdateIsInstalledThroughASession() {
        LauncherUpdater.maybeCheck(app, offer("1.6.0") + "/", force = true) // a backend URL set with its slash
        awaitOutcome { logged("install session committed") == 1 }

        val session = sessions().single()
        assertEquals("net.dradelor.launcher", session.appPackageName)
        answer(session.sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("Dradelor updated successfully.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyANumericallyNewerVersionIsTaken() {
        for ((version, newer) in listOf("1.5.3.0" to false, "1.5.2" to false, "1.10" to true, "1.5.10" to true)) {
            LauncherUpdater.maybeCheck(app, offer(version, archive = null), force = true)
            // Waiting for the server version in the log shows the check ran before it is judged.
            awaitOutcome { logged("server=$version") == 1 }
            assertEquals(version, newer, logged("new version available · installed=1.5.3 → server=$version") == 1)
        }
    }

    @Test
    fun aDownloadThatDiffersInSizeOrDigestIsNotInstalled() {
        val url = offer("1.6.0")
        // The file grows by one byte after the offer, so the download no longer matches in size.
        apk.appendBytes(byteArrayOf(0))
        LauncherUpdater.maybeCheck(app, url, force = true)
        awaitToast("Update download failed")

        val sameSize = offer("1.6.1")
        // Zeroing keeps the length but changes the content, so only the digest can tell.
        apk.writeBytes(ByteArray(apk.length().toInt()))
        LauncherUpdater.maybeCheck(app, sameSize, force = true)
        awaitToast("checksum mismatch")
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun anotherPackageOrCertificateIsNotInstalled() {
        LauncherUpdater.maybeCheck(app, offer("1.6.0", PackageInfo().apply {
            packageName = "net.other.launcher"; signingInfo = signedBy(ourCert)
        }), force = true)
        awaitToast("not signed by Dradelor")
        // Clearing toasts keeps the next wait from matching the first toast.
        ShadowToast.reset()
        LauncherUpdater.maybeCheck(app, offer("1.6.1", PackageInfo().apply {
            // Right package, wrong certificate.
            packageName = "net.dradelor.launcher"; signingInfo = signedBy(Signature(byteArrayOf(9, 9)))
        }), force = true)
        awaitToast("not signed by Dradelor")
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun withoutTheInstallGrantItOpensThatSettingsPageAndInstallsNothing() {
        shadowOf(pm).setCanRequestPackageInstalls(false)
        LauncherUpdater.maybeCheck(app, offer("1.6.0"), force = true)
        // peek leaves the intent in place for nextStarted to read.
        awaitOutcome { shadowOf(app).peekNextStartedActivity() != null }
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:net.dradelor.launcher"), settings.data)
        assertTrue(sessions().isEmpty())
    }

    @Test
    @Config(instrumentedPackages = ["net.dradelor.launcher"]) // its clock is then the looper's
    fun anUnforcedCheckWaitsThirtyMinutes() {
        // Offering the installed version makes each check that runs log up-to-date.
        val url = offer("1.5.3")
        LauncherUpdater.maybeCheck(app, url, force = true)
        awaitOutcome { logged("up-to-date") == 1 }
        Thread.sleep(200) // the check ends just after its log line
        // Just under thirty minutes later, an unforced check must be skipped; the half-second
        // sleep gives it time to log if it ran anyway.
        Host.idle(30L * 60 * 1000 - 1)
        LauncherUpdater.maybeCheck(app, url)
        Thread.sleep(500)
        assertEquals(1, logged("up-to-date"))
        // One more millisecond reaches thirty minutes, so the next unforced check runs.
        Host.idle(1)
        LauncherUpdater.maybeCheck(app, url)
        awaitOutcome { logged("up-to-date") == 2 }
    }

    @Test
    fun theInstallerAsksTheUserOrReportsFailure() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action carries the confirmation intent, which the receiver must start with
        // NEW_TASK.
        app.sendBroadcast(Intent(app, LauncherUpdater.InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        Host.idle()
        val started = nextStarted()!!
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A failure status must produce a toast with the numeric code and the message;
        // STATUS_FAILURE_CONFLICT is 5.
        app.sendBroadcast(Intent(app, LauncherUpdater.InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"))
        Host.idle()
        assertEquals("Dradelor update failed (code 5): conflict", ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Checks a backend for a newer build of this launcher, then downloads, verifies and installs it
 * over the running app. maybeCheck throttles calls and starts a background coroutine that runs
 * runCheck. runCheck calls fetchLatest, isNewer, downloadTo, sha256 and isSignedLikeInstalled in
 * that order and stops at the first failure. It then either sends the user to the unknown-sources
 * Settings page or calls installApk. installApk commits a PackageInstaller session whose outcome
 * arrives as a broadcast to InstallResultReceiver, and falls back to an ACTION_VIEW intent if the
 * session path throws. The throttle state lives in the object and is shared by every caller.
 */
package net.dradelor.launcher

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-update mechanism for the launcher itself.
 *
 *   1. maybeCheck() hits `/api/launcher/latest` — if it returns 200 + a
 *      higher version than the installed BuildConfig.VERSION_NAME, we kick
 *      off a download via plain HttpURLConnection.
 *   2. The download is checked against the advertised size and SHA-256,
 *      and must carry this app's package name and signing certificate.
 *   3. The downloaded APK is installed via a PackageInstaller session,
 *      falling back to an ACTION_VIEW install intent if that fails.
 */
object LauncherUpdater {

    private const val TAG = "LauncherUpdater"
    /**
     * Package id used in several places: as the name the downloaded APK must declare, as the
     * session's app package name, in the Settings URI and as the FileProvider authority prefix.
     */
    private const val PACKAGE_ID = "net.dradelor.launcher"
    /**
     * Action set on the commit-result intent that installApk hands to the session.
     */
    private const val COMMIT_RESULT_ACTION = "net.dradelor.launcher.SESSION_API_INSTALL_RESULT"

    /** Min interval between update-check calls so repeated calls
     *  don't hammer the server. */
    private const val CHECK_INTERVAL_MS = 30L * 60L * 1000L   // 30 min
    /**
     * Start time of the latest accepted check in epoch millis; 0 lets the first call pass the
     * interval test.
     */
    private var lastCheckAt = 0L
    /**
     * True while a check coroutine runs; cleared in its finally block, so a thrown check never
     * leaves it stuck.
     */
    private var isChecking = false

    /** Kick off an update check. Safe to call repeatedly — internally
     *  throttled to once per CHECK_INTERVAL_MS unless force=true. */
    fun maybeCheck(context: Context, backendUrl: String, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // lastCheckAt is set when a check starts, not when it ends, so a failed check still waits
        // the full interval. Example: a check at 10:00 makes a call at 10:20 return early, while
        // one at 10:31 proceeds. force skips both the interval and the in-flight test.
        if (!force && (isChecking || (now - lastCheckAt) < CHECK_INTERVAL_MS)) return
        isChecking = true
        lastCheckAt = now

        // A fresh scope per call, bound to no lifecycle; the Job is not kept, so the check cannot
        // be cancelled from outside.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try { runCheck(context, backendUrl) }
            catch (e: Throwable) { Log.w(TAG, "update check failed", e) }
            finally { isChecking = false }
        }
    }

    private suspend fun runCheck(context: Context, backendUrl: String) {
        val base = backendUrl.trimEnd('/')
        // fetchLatest gives null for a non-200 reply, a network error or a body that is not JSON,
        // and the check ends silently.
        val latest = fetchLatest(base) ?: return
        val serverVersion = latest.optString("version")
        // optString yields "" for a missing key, leaving nothing to compare.
        if (serverVersion.isBlank()) return
        val installed = BuildConfig.VERSION_NAME
        if (!isNewer(serverVersion, installed)) {
            Log.i(TAG, "up-to-date · installed=$installed server=$serverVersion")
            return
        }
        val downloadUrl = latest.optString("download_url", "/api/launcher/download")
        // Any value starting with "http" (https included) is used as-is; otherwise it is appended
        // to base, so a relative path must begin with "/".
        val absoluteUrl = if (downloadUrl.startsWith("http")) downloadUrl else "$base$downloadUrl"
        // A blank digest becomes null, and the digest comparison below then runs only when one was
        // advertised.
        val sha = latest.optString("sha256").ifBlank { null }
        // -1 when absent; downloadTo checks the size only when it is positive.
        val size = latest.optLong("size_bytes", -1L)

        Log.i(TAG, "new version available · installed=$installed → server=$serverVersion")
        toastOnUi(context, "Dradelor update available (v$serverVersion) · downloading…", longToast = true)

        // Named by server version inside cacheDir; a later download of the same version overwrites
        // it.
        val targetFile = File(context.cacheDir, "dradelor-launcher-v$serverVersion.apk")
        // On any failure downloadTo has already deleted the partial file.
        val downloaded = withContext(Dispatchers.IO) { downloadTo(absoluteUrl, targetFile, size) }
        if (!downloaded) {
            toastOnUi(context, "Update download failed — will retry later.", longToast = true)
            return
        }
        // Refuse to install a file whose digest doesn't match the advertised one.
        if (sha != null) {
            val actual = sha256(targetFile)
            if (!actual.equals(sha, ignoreCase = true)) {
                Log.w(TAG, "sha256 mismatch — refusing to install · expected=$sha got=$actual")
                toastOnUi(context, "Update file corrupted (checksum mismatch) — skipped.", longToast = true)
                // The rejected file is removed so it does not stay in the cache.
                targetFile.delete()
                return
            }
        }
        // The package must be this launcher, signed with the same certificate.
        if (!isSignedLikeInstalled(context, targetFile)) {
            Log.w(TAG, "package name or signing certificate mismatch — refusing to install")
            toastOnUi(context, "Update file not signed by Dradelor — skipped.", longToast = true)
            targetFile.delete()
            return
        }

        // On Android 8+ this app needs the per-app "Install unknown apps"
        // grant before it can install; send the user to that Settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !context.packageManager.canRequestPackageInstalls()) {
            Log.w(TAG, "REQUEST_INSTALL_PACKAGES not granted — routing to Settings")
            toastOnUi(
                context,
                "Update ready but blocked — please tap ALLOW on the next screen so Dradelor can auto-update.",
                longToast = true,
            )
            try {
                // Opens the per-app install-permission screen for this package.
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:$PACKAGE_ID"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "could not open unknown-sources settings", e)
                toastOnUi(
                    context,
                    "Please go to Settings → Apps → Dradelor → Install unknown apps → toggle ON.",
                    longToast = true,
                )
            }
            // Stops without installing; the APK stays in the cache, and the next accepted check
            // downloads it again.
            return
        }

        toastOnUi(context, "Installing Dradelor v$serverVersion — tap Install if prompted.", longToast = true)
        // Runs on the IO coroutine; installApk only writes the session and commits, and the result
        // comes back later by broadcast.
        installApk(context, targetFile)
    }

    private fun fetchLatest(backendUrl: String): JSONObject? {
        val conn = (URL("$backendUrl/api/launcher/latest").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
        }
        return try {
            // This return still runs the finally block, so the connection is always disconnected.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body)
        } catch (e: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Compare "1.5.12" vs installed "1.5.11" → true. Higher-is-newer. */
    private fun isNewer(server: String, installed: String): Boolean {
        // Parts that are not plain integers are dropped: "1.5.12-beta" gives [1, 5].
        val sa = server.split(".").mapNotNull { it.toIntOrNull() }
        val ia = installed.split(".").mapNotNull { it.toIntOrNull() }
        // If either side has no numeric parts, any textual difference counts as newer.
        if (sa.isEmpty() || ia.isEmpty()) return server != installed
        // Missing components count as 0. So "1.5" against "1.5.0" is identical and gives false,
        // and "1.6" against "1.5.11" gives true at the second component.
        val n = maxOf(sa.size, ia.size)
        for (i in 0 until n) {
            val s = sa.getOrElse(i) { 0 }
            val ii = ia.getOrElse(i) { 0 }
            if (s > ii) return true
            if (s < ii) return false
        }
        return false // identical
    }

    private fun downloadTo(url: String, out: File, expectedSize: Long): Boolean {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                // The read timeout applies to each blocking read, not to the whole transfer.
                readTimeout = 60000
                instanceFollowRedirects = true
            }
            try {
                // Returning here still runs the inner finally and disconnects.
                if (conn.responseCode !in 200..299) return false
                FileOutputStream(out).use { fos ->
                    conn.inputStream.use { ins ->
                        ins.copyTo(fos)
                    }
                }
            } finally { conn.disconnect() }
            // Size is checked only when the server advertised a positive value; on a mismatch the
            // file is deleted and the call reports failure.
            if (expectedSize > 0 && out.length() != expectedSize) {
                Log.w(TAG, "download size mismatch · expected=$expectedSize got=${out.length()}")
                out.delete()
                return false
            }
            true
        } catch (e: Throwable) {
            Log.w(TAG, "download failed", e)
            out.delete()
            false
        }
    }

    /**
     * GET_SIGNATURES and PackageInfo.signatures are deprecated but still needed below API 28.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalled(context: Context, apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != PACKAGE_ID) return false
                val info = archive.signingInfo ?: return false
                // With several signers, every current signer of the archive must be one the
                // installed package holds. With one signer, each certificate in the archive's
                // rotation history is checked against the installed package, and one match
                // suffices.
                if (info.hasMultipleSigners()) {
                    val signers = info.apkContentsSigners
                    signers.isNotEmpty() && signers.all {
                        pm.hasSigningCertificate(PACKAGE_ID, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                } else {
                    info.signingCertificateHistory.any {
                        pm.hasSigningCertificate(PACKAGE_ID, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                }
            } else {
                // Below API 28 the archive's signature set must equal the installed set exactly,
                // and an empty set is rejected.
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != PACKAGE_ID) return false
                val installed = pm.getPackageInfo(PACKAGE_ID, PackageManager.GET_SIGNATURES)
                val a = archive.signatures?.toSet().orEmpty()
                val b = installed.signatures?.toSet().orEmpty()
                a.isNotEmpty() && a == b
            }
        } catch (e: Throwable) {
            Log.w(TAG, "could not read package signature", e)
            false
        }
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are never held in memory whole.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, two digits per byte, 64 characters in all; runCheck compares it ignoring
        // case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Install through a PackageInstaller.Session. If anything in the
     * session path fails, falls back to an ACTION_VIEW install intent
     * so SOMETHING happens.
     */
    private fun installApk(context: Context, apkFile: File) {
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Limits the session to installing this package id.
            params.setAppPackageName(PACKAGE_ID)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // Asks on Android 12+ to skip the confirmation prompt. The system may still
                    // need one, which reaches the receiver as STATUS_PENDING_USER_ACTION, and any
                    // error from this request is ignored.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                } catch (_: Throwable) { }
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            // use closes the session after commit; the install continues in the system.
            session.use { s ->
                apkFile.inputStream().use { input ->
                    s.openWrite("base.apk", 0, apkFile.length()).use { output ->
                        input.copyTo(output)
                        // Flushes the written bytes to disk before commit.
                        s.fsync(output)
                    }
                }
                val resultIntent = Intent(context, InstallResultReceiver::class.java).apply {
                    action = COMMIT_RESULT_ACTION
                }
                // Using sessionId as the request code gives each session a distinct PendingIntent.
                // FLAG_MUTABLE on Android 12+ lets the installer add the status extras the
                // receiver reads.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId, resultIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Returns at once; success or failure arrives later at InstallResultReceiver.
                s.commit(pending.intentSender)
            }
            Log.i(TAG, "install session committed · sessionId=$sessionId")
        } catch (e: Throwable) {
            Log.w(TAG, "installApk failed — falling back to ACTION_VIEW installer", e)
            // Fallback: open the system installer with the APK URI.
            try {
                val authority = "${PACKAGE_ID}.fileprovider"
                // getUriForFile needs a FileProvider registered under this authority whose paths
                // cover cacheDir; otherwise it throws into the catch below.
                val uri = FileProvider.getUriForFile(context, authority, apkFile)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Lets the system installer read the content URI without file access of its
                    // own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e2: Throwable) {
                Log.e(TAG, "fallback installer failed too", e2)
            }
        }
    }

    /** Show a toast on the main thread. Safe to call from any thread —
     *  uses Handler(Looper.getMainLooper()).post so we never call
     *  Toast.makeText off-main (e.g. from coroutines on Dispatchers.IO). */
    private fun toastOnUi(context: Context, msg: String, longToast: Boolean = false) {
        // Posting to the main looper lets callers on IO threads show toasts; the message appears
        // some time after this returns.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                context,
                msg,
                if (longToast) Toast.LENGTH_LONG
                else Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /** PackageInstaller commit-result broadcast handler — launches the
     *  system confirm dialog when user action is needed, and toasts the
     *  outcome otherwise. */
    class InstallResultReceiver : BroadcastReceiver() {
        /**
         * Reads the session status extras sent to the PendingIntent that installApk committed
         * with.
         */
        override fun onReceive(context: Context, intent: Intent) {
            // -999 stands in for a missing status; it falls to the else branch and is reported as
            // a failure code.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            Log.i(TAG, "install status=$status msg=$msg")
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // User must confirm — launch the system's install dialog.
                    val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirmIntent != null) {
                        // NEW_TASK is needed because a receiver's context is not an activity.
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(confirmIntent)
                    } else {
                        // Without a confirm intent we have no UI to surface, so
                        // tell the user explicitly — otherwise the update
                        // silently never lands.
                        toastOnUi(
                            context,
                            "Dradelor wants to update but the OS didn't provide a confirm dialog — try Force Update from the dashboard.",
                            longToast = true,
                        )
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    Log.i(TAG, "OTA install succeeded")
                    toastOnUi(context, "Dradelor updated successfully.", longToast = true)
                }
                else -> {
                    Log.w(TAG, "OTA install failed status=$status msg=$msg")
                    toastOnUi(
                        context,
                        "Dradelor update failed (code $status): " + (msg ?: "unknown"),
                        longToast = true,
                    )
                }
            }
        }
    }
}

// Stand-in for the package manager's signing-certificate check, which Robolectric leaves out
// (its hasSigningCertificate throws UnsupportedOperationException). It answers from the signing
// certificates that the installed package has in Robolectric's package manager. Tests give it
// through @Config(shadows = [ShadowSigningPackageManager::class]).
package net.dradelor.launcher.stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowSigningPackageManager : ShadowApplicationPackageManager() {
    /** Only raw X.509 certificates are asked for. */
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        require(type == PackageManager.CERT_INPUT_RAW_X509)
        val signing = getInternalMutablePackageInfo(packageName)?.signingInfo ?: return false
        return (signing.apkContentsSigners + signing.signingCertificateHistory).any { it.toByteArray().contentEquals(certificate) }
    }
}

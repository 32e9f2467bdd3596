/*
 * Stand-in for the package installer, which Robolectric lacks. When the app's package is added, before
 * LsjApp.onCreate, it puts the app's native programs into nativeLibraryDir: the stand-in proxy core
 * (CoreStub.kt) and tun2socks (Tun2socksStub.kt), each a launcher that runs on this JVM's java and
 * class path. It also registers the AndroidKeyStore stand-in. Listed in robolectric.properties.
 */
package stubs

import android.content.pm.PackageParser
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.io.File

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class PackageInstallerStub : ShadowApplicationPackageManager() {
    override fun addPackageInternal(appPackage: PackageParser.Package) {
        AndroidKeyStoreStub.install()
        val lib = File(appPackage.applicationInfo.dataDir, "lib").apply { mkdirs() }
        program(File(lib, "liblsjvpn_core.so"), "stubs.CoreStubKt")
        program(File(lib, "liblsjvpn_tun.so"), "stubs.Tun2socksStubKt")
        appPackage.applicationInfo.nativeLibraryDir = lib.path
        super.addPackageInternal(appPackage)
    }

    private fun program(file: File, mainClass: String) {
        val java = File(System.getProperty("java.home"), "bin/java")
        file.writeText("#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' $mainClass \"$@\"\n")
    }
}

// Stand-in for the phone's package installer side of PackageManager.getPackageArchiveInfo, which
// under Robolectric parses no APK: it reads the archive's package and version (Debian's aapt) and
// its signer (the JAR signature, verified). Registered in src/test/resources/robolectric.properties.
package online.sybevo.diski.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager")
class УстановщикТелефона : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val процесс = ProcessBuilder("aapt", "dump", "badging", archiveFilePath).redirectErrorStream(true).start()
        val пакет = процесс.inputStream.bufferedReader().readLine().orEmpty()
        if (процесс.waitFor() != 0 || !пакет.startsWith("package:")) return null
        fun поле(имя: String) = Regex("$имя='([^']*)'").find(пакет)?.groupValues?.get(1)
        return PackageInfo().apply {
            packageName = поле("name") ?: return null
            @Suppress("DEPRECATION")
            versionCode = поле("versionCode")?.toIntOrNull() ?: 0
            versionName = поле("versionName")
            @Suppress("DEPRECATION")
            if (flags and PackageManager.GET_SIGNATURES != 0) signatures = подписи(archiveFilePath)
        }
    }

    /** The signers' certificates; none when an entry is unsigned or its signature does not hold. */
    private fun подписи(путь: String): Array<Signature>? = runCatching {
        JarFile(путь, true).use { архив ->
            архив.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { запись ->
                архив.getInputStream(запись).use { it.readBytes() }
                запись.codeSigners?.first()?.signerCertPath?.certificates?.first()?.encoded ?: return@runCatching null
            }.distinctBy { it.contentHashCode() }.map { Signature(it) }.toTypedArray()
        }
    }.getOrNull()
}

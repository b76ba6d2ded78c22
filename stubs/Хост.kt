// Stand-in for the host's part of starting the app, which Robolectric leaves out: Android creates
// the manifest's content providers at process start (androidx.startup's, which starts WorkManager)
// before the launcher starts MainActivity; the device's networks hand out sockets bound to them
// through Android's resolver, which the JVM lacks, so here (one network: this machine's) they hand
// out the JVM's plain sockets; the phone's key store (КлючиТелефона) is there; the app is installed
// signed with the project's key; a new process has no WorkManager, SMB connection, updater state or
// FileProvider folders (Robolectric keeps the last test's statics). Used by the start command (start/StartApp.kt) and the tests.
package online.sybevo.diski.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.security.KeyStore
import java.security.Security
import online.sybevo.diski.MainActivity
import online.sybevo.diski.Smb
import online.sybevo.diski.Updater
import javax.net.SocketFactory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

object Хост {
    private val запущенные = mutableListOf<ActivityScenario<*>>()

    /** Process start: the providers of the manifest. */
    fun запуститьПроцесс() {
        // A phone starts each process without WorkManager and SMB connection; Robolectric keeps the last test's.
        WorkManagerImpl.setDelegate(null)
        Smb.закрыть()
        // A phone's decoder gives no picture for data that is none; Robolectric's makes one up.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The phone's key store, for this sandbox's classes.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(КлючиТелефона())
        // FileProvider keeps the last process's folders in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The updater starts afresh in a new process.
        for ((поле, значение) in listOf("registered" to false, "greeted" to false, "busy" to false, "offered" to 0, "polling" to null))
            Updater::class.java.getDeclaredField(поле).apply { isAccessible = true }.set(null, значение)
        // The app as installed: signed with the project's key (build/updates.sh makes it).
        val приложение = ApplicationProvider.getApplicationContext<Context>()
        val ключ = File("target/updates/app.p12")
        if (ключ.exists()) {
            val ключи = KeyStore.getInstance("PKCS12").apply { ключ.inputStream().use { load(it, "diskidiski".toCharArray()) } }
            @Suppress("DEPRECATION")
            shadowOf(приложение.packageManager).getInternalMutablePackageInfo(приложение.packageName).signatures =
                arrayOf(Signature(ключи.getCertificate("app").encoded))
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "online.sybevo.diski.androidx-startup")
        val сети = приложение.getSystemService(ConnectivityManager::class.java)
        сети!!.allNetworks.forEach { shadowOf(it).setSocketFactory(SocketFactory.getDefault()) }
    }

    /** The launcher's tap: process start, then MainActivity. */
    fun запуститьПриложение(): ActivityScenario<MainActivity> {
        запуститьПроцесс()
        return снова()
    }

    /** The launcher's tap while the process lives: MainActivity again. */
    fun снова(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { запущенные += it }

    /** The process ends: its activities are destroyed, and what they left on the main thread runs out. */
    fun завершить() {
        запущенные.forEach { runCatching { it.close() } }
        запущенные.clear()
        // An update check under way on its thread ends, and work that was under way on other
        // threads hands its last results to the main thread a little later.
        val проверка = Updater::class.java.getDeclaredField("busy").apply { isAccessible = true }
        val до = System.currentTimeMillis() + 10_000
        while (проверка.getBoolean(null) && System.currentTimeMillis() < до) Thread.sleep(20)
        repeat(4) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            Thread.sleep(50)
        }
    }

    /** The phone's storage, behind the system folder picker: a folder of this machine. */
    fun папкиТелефона(корень: File) {
        ПапкиТелефона.корень = корень
        val сведения = ProviderInfo().apply {
            authority = ПапкиТелефона.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = "android.permission.MANAGE_DOCUMENTS"
            writePermission = "android.permission.MANAGE_DOCUMENTS"
        }
        Robolectric.buildContentProvider(Вход::class.java).create(сведения)
    }

    /** The system folder picker: the user picks [папка] of the phone's storage (null: goes back). */
    fun выбратьПапку(сценарий: ActivityScenario<MainActivity>, папка: String?) = сценарий.onActivity { экран ->
        val просьба = shadowOf(экран).nextStartedActivityForResult
        check(просьба.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) { "не выбор папки: ${просьба.intent}" }
        val ответ = папка?.let { Intent().setData(ПапкиТелефона.дерево(it)).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) }
        shadowOf(экран).receiveResult(просьба.intent, if (папка == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, ответ)
    }
}

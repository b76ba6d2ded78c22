// Stand-in for the host's part of starting the app, which Robolectric leaves out: Android creates
// the manifest's content providers at process start (androidx.startup's, which starts WorkManager)
// before the launcher starts MainActivity; the device's networks hand out sockets bound to them
// through Android's resolver, which the JVM lacks, so here (one network: this machine's) they hand
// out the JVM's plain sockets. Used by the start command (start/StartApp.kt) and the tests.
package online.sybevo.diski.stubs

import android.content.Context
import android.net.ConnectivityManager
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.impl.WorkManagerImpl
import online.sybevo.diski.MainActivity
import javax.net.SocketFactory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Хост {
    /** Process start: the providers of the manifest. */
    fun запуститьПроцесс() {
        // A phone starts each process without WorkManager; Robolectric keeps the last test's in its statics.
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "online.sybevo.diski.androidx-startup")
        val сети = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        сети!!.allNetworks.forEach { shadowOf(it).setSocketFactory(SocketFactory.getDefault()) }
    }

    /** The launcher's tap: process start, then MainActivity. */
    fun запуститьПриложение(): ActivityScenario<MainActivity> {
        запуститьПроцесс()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

// Stand-in for the host's part of starting the app, which Robolectric leaves out: Android creates
// the manifest's content providers at process start (androidx.startup's, which starts WorkManager)
// before the launcher starts MainActivity. Used by the start command (start/StartApp.kt) and the tests.
package online.sybevo.diski.stubs

import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import online.sybevo.diski.MainActivity
import org.robolectric.Robolectric

object Хост {
    /** Process start: the providers of the manifest. */
    fun запуститьПроцесс() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "online.sybevo.diski.androidx-startup")
    }

    /** The launcher's tap: process start, then MainActivity. */
    fun запуститьПриложение(): ActivityScenario<MainActivity> {
        запуститьПроцесс()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

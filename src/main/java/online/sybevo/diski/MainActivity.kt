/*
 * On creation, runs Updater and the control service, stores the application context in Служба,
 * looks up networks before anything uses SMB, sets the version name, starts Служба, then shows
 * DiskiApp.
 */
package online.sybevo.diski

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Updater.start(this)
        Служба.ПРИЛОЖЕНИЕ = applicationContext
        СлужбаУправления.включить(this)
        // находим сети заранее, чтобы SMB мог пойти через домашнюю сеть (СЕТЬ_ДОМА)
        найтиСети(this)
        // Assigned before Служба.запустить below runs.
        Служба.ИМЯ_ВЕРСИИ = "2.0"
        Служба.запустить(this)
        setContent { DiskiApp() }
    }
}

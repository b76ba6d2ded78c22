// The start command of the README: starts the app under Robolectric as its users do (the launcher's
// tap on MainActivity, with the host stand-ins of stubs/), prints the texts of the screen it shows
// and writes a screenshot (Robolectric's native graphics) to target/diski-start.png. The peers,
// Samba (127.0.0.1:445) and OpenSSH (127.0.0.1:2222), are started (or found running) and stopped after.
// Not one of the tests: `mvn test` leaves it out; `mvn test -Dtest=StartApp` runs it.
package online.sybevo.diski

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import online.sybevo.diski.stubs.Хост
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = правилоЭкрана()

    @Test
    fun start() {
        for (пир in listOf(Самба, СерверSsh)) runCatching { пир.запустить() }.onFailure { println("Не запущен: ${it.message}") }
        val сценарий = Хост.запуститьПриложение()
        compose.waitForIdle()
        val тексты = mutableListOf<String>()
        fun собрать(узел: SemanticsNode) {
            узел.config.getOrNull(SemanticsProperties.Text)?.forEach { тексты += it.text }
            узел.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { тексты += "[$it]" }
            узел.children.forEach(::собрать)
        }
        собрать(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("=== «Мои диски» на экране ===")
        тексты.forEach { println("  $it") }
        val файл = File(System.getProperty("diski.screenshot", "target/diski-start.png")).absoluteFile
        сценарий.onActivity { экран ->
            val вид = экран.window.decorView
            val снимок = Bitmap.createBitmap(вид.width, вид.height, Bitmap.Config.ARGB_8888)
            вид.draw(Canvas(снимок))
            файл.outputStream().use { снимок.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("=== снимок экрана: $файл ===")
    }
}

/*
 * Builds the server's details from intent extras, reads its stored password from private
 * preferences by ключ, and shows the terminal screen. The screen is kept on while this activity is
 * open.
 */
package online.sybevo.diski

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class TerminalActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Не давать экрану гаснуть, пока открыт шелл.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val prefs = getSharedPreferences("diski", MODE_PRIVATE)
        // A missing extra becomes an empty string and is still used for the password lookup.
        val ключ = intent.getStringExtra("ключ") ?: ""
        val сервер = ДанныеСервера(
            intent.getStringExtra("имя") ?: "",
            intent.getStringExtra("host") ?: "",
            intent.getIntExtra("порт", 22),
            intent.getStringExtra("пользователь") ?: "",
        )
        val пароль = Хранилище.парольСервера(prefs, ключ)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    ЭкранТерминала(сервер, пароль)
                }
            }
        }
    }
}

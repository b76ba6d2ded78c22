package online.sybevo.diski

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TerminalTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsWithAServersExtras() {
        val сервер = ДанныеСервера("дом", "127.0.0.1", 2222, "user")
        val намерение = Intent(ApplicationProvider.getApplicationContext(), TerminalActivity::class.java)
            .putExtra("host", сервер.host).putExtra("порт", сервер.порт).putExtra("пользователь", сервер.пользователь)
            .putExtra("имя", сервер.имя).putExtra("ключ", сервер.ключ)
        ActivityScenario.launch<TerminalActivity>(намерение).use {
            compose.onNodeWithText("Готовлю терминал…").assertExists()
            compose.onNodeWithText("Закрыть").assertExists()
        }
    }
}

/*
 * Runs the SSH server screen and the terminal activity against the local OpenSSH that СерверSsh
 * starts before each test, and Хост is shut down after each one. The helper терминал saves the
 * server and its password in the "diski" preferences, clicks the server card and then launches the
 * activity that the click queued. The tests cover four things: the add, validate and remove flow;
 * the password being stored only in encrypted form; round trips to the shell through
 * СтраницаТерминала; and known_hosts pinning together with the Секрет round trip.
 */
package online.sybevo.diski

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import online.sybevo.diski.stubs.Хост
import online.sybevo.diski.stubs.СтраницаТерминала
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** SSH-серверы и терминал против настоящего OpenSSH (127.0.0.1:2222). */
@RunWith(AndroidJUnit4::class)
class TerminalTest {
    @get:Rule val compose = правилоЭкрана()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = ctx.getSharedPreferences("diski", Context.MODE_PRIVATE)
    private val сервер = СерверSsh.сервер

    /**
     * запустить is synchronized and returns early once the peer has started, so calling it before
     * every test starts the server only once per run.
     */
    @Before fun сервер() = СерверSsh.запустить()
    @After fun завершить() = Хост.завершить()

    /** Терминал, открытый с карточки серверов (сервер с паролем уже сохранён). */
    private fun терминал(пароль: String): ActivityScenario<TerminalActivity> {
        Хост.запуститьПроцесс()
        Хранилище.добавитьСервер(prefs, сервер)
        Хранилище.сохранитьПарольСервера(prefs, сервер.ключ, пароль)
        // The card is labelled user@host, so this click picks the server that was just saved.
        Хост.снова().use { compose.onNodeWithText("diski@127.0.0.1").performScrollTo().performClick() }
        // nextStartedActivity takes the intent that the click queued in Robolectric's shadow and
        // removes it, so the next call sees only later starts.
        return ActivityScenario.launch(shadowOf(ctx as Application).nextStartedActivity)
    }

    @Test
    fun serversAreAddedOpenedWithThePasswordAskedOnceAndRemoved() {
        Хост.запуститьПриложение()
        compose.onNodeWithText("Добавить сервер").performScrollTo().performClick()
        compose.onNodeWithText("Добавить").performClick()
        // An empty address or user is refused with this message, and the dialog has to be opened
        // again.
        compose.ждать("Адрес и пользователь обязательны — сервер не добавлен")
        compose.onNodeWithText("Добавить сервер").performScrollTo().performClick()
        compose.поле("Адрес", "127.0.0.1")
        compose.поле("Порт", "2222")
        compose.поле("Пользователь", "diski")
        compose.onNodeWithText("Добавить").performClick()
        compose.ждать("Сервер добавлен: diski@127.0.0.1")

        compose.onNodeWithText("diski@127.0.0.1").performScrollTo().performClick()
        compose.ждать("Пароль для diski@127.0.0.1")
        compose.ввести(СерверSsh.ПАРОЛЬ)
        // The password is stored under "тайнопись:" plus the server key and must not contain the
        // plain password.
        val шифр = prefs.getString("тайнопись:${сервер.ключ}", "")!!
        assertTrue(шифр.isNotEmpty() && СерверSsh.ПАРОЛЬ !in шифр)
        for (раз in 1..2) {
            val намерение = shadowOf(ctx as Application).nextStartedActivity
            assertEquals(TerminalActivity::class.java.name, намерение.component!!.className)
            assertEquals(сервер.ключ, намерение.getStringExtra("ключ"))
            if (раз == 1) compose.onNodeWithText("diski@127.0.0.1").performScrollTo().performClick()
        }
        compose.onNodeWithText("Пароль для diski@127.0.0.1").assertDoesNotExist()

        compose.onNodeWithContentDescription("Удалить").performScrollTo().performClick()
        compose.ждать("Сервер убран: diski@127.0.0.1")
        // Removing the server also drops its encrypted password.
        assertFalse(prefs.contains("тайнопись:${сервер.ключ}"))
    }

    @Test
    fun theTerminalTalksToTheShellRemembersTheHostKeyAndCloses() {
        val сценарий = терминал(СерверSsh.ПАРОЛЬ)
        compose.ждать("Подключено · diski@127.0.0.1:2222", substring = true)
        val страница = СтраницаТерминала.открытая!!
        // The escaped \$ leaves $((6*7)) for the shell, so "привет-42" appears only in the
        // command's output and never in its echo; \r acts as Enter.
        страница.набрать("echo привет-\$((6*7))\r")
        compose.ждать { "привет-42" in страница.показано }
        // "↑" recalls the previous command, so "echo привет-" then appears at least twice: once
        // when typed and once when recalled.
        compose.onNodeWithText("↑").performClick()
        compose.ждать { Regex("echo привет-").findAll(страница.показано).count() >= 2 }
        compose.onNodeWithText("^C").performClick()
        compose.ждать { "^C" in страница.показано }
        // Ctrl followed by "d" sends Ctrl-D, which ends the shell; depending on the shell, it
        // prints logout or exit.
        compose.onNodeWithText("Ctrl").performClick()
        страница.набрать("d")
        compose.ждать { "logout" in страница.показано || "exit" in страница.показано }
        assertTrue(File(ctx.filesDir, "known_hosts").readText().startsWith("[127.0.0.1]:2222 "))
        val журнал = ЖурналТерминала.путь(ctx).readText()
        for (строка in listOf("терминал на экране готов: 80 колонок, 24 строк", "Подключаюсь к diski@127.0.0.1:2222…", "ответ сервера:"))
            assertTrue(строка, строка in журнал)
        compose.onNodeWithText("Закрыть").performClick()
        сценарий.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun aWrongPasswordOrAChangedHostKeyIsRefused() {
        // use closes each scenario, so the second launch starts a fresh activity.
        терминал("неверный").use {
            compose.ждать("Не подключиться: Auth fail", substring = true)
        }
        // Pins a key for this host and port that the server does not present, so the connection
        // must be refused as a changed host key.
        File(ctx.filesDir, "known_hosts").writeText("[127.0.0.1]:2222 AAAAC3NzaC1lZDI1NTE5AAAAIOMqqnkVzrm0SdG6UOoqKLsabgH5C9okWi0dh2l9GKJl")
        терминал(СерверSsh.ПАРОЛЬ).use {
            compose.ждать("Не подключиться: HostKey has been changed", substring = true)
        }
    }

    @Test
    fun hostKeysOnFirstUseSameAndChangedAndTheSecretRoundTrip() {
        Хост.запуститьПроцесс()
        val файл = File(ctx.filesDir, "known_hosts")
        val ключ = byteArrayOf(1, 2, 3)
        // Each check uses a new СвоиКлючи on the same file. A first unknown key is written and
        // accepted, the same bytes later pass, and other bytes give CHANGED, so the key must
        // persist in the file.
        assertEquals(com.jcraft.jsch.HostKeyRepository.OK, СвоиКлючи(файл).check("h", ключ))
        assertEquals(com.jcraft.jsch.HostKeyRepository.OK, СвоиКлючи(файл).check("h", ключ))
        assertEquals(com.jcraft.jsch.HostKeyRepository.CHANGED, СвоиКлючи(файл).check("h", byteArrayOf(9)))

        val первый = Секрет.зашифровать("пароль")
        // The same text encrypts to a different string each time, yet it still decrypts back.
        assertNotEquals(первый, Секрет.зашифровать("пароль"))
        assertEquals("пароль", Секрет.расшифровать(первый))
        // Malformed input decrypts to an empty string instead of throwing.
        assertEquals("", Секрет.расшифровать("испорчено"))
    }
}

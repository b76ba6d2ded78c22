/*
 * Each test starts the process and the server, then fills the diski share with one folder and one
 * text file. From there it either drives MainActivity through Compose or calls Сеть and Операции
 * directly. Disks and passwords are written to the "diski" shared preferences through Хранилище
 * before launch, so the places screen already lists them. Failures are checked by the SMB status
 * name in the shown message.
 */
package online.sybevo.diski

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import online.sybevo.diski.stubs.Хост
import online.sybevo.diski.stubs.ПапкиТелефона
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** Сетевые диски на настоящей Samba (127.0.0.1:445), через MainActivity. */
@RunWith(AndroidJUnit4::class)
class SmbTest {
    @get:Rule val compose = правилоЭкрана()
    @get:Rule val папки = TemporaryFolder()
    /**
     * This is a getter, so every use asks the application context afresh; all uses name the same
     * private "diski" file.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("diski", Context.MODE_PRIVATE)
    private lateinit var шара: File

    /**
     * This runs before every test. twoDisksWorkedOnAtOnceEachKeepTheirOwnFiles expects общая and
     * привет.txt to be the share's only entries once its own files are gone, so nothing else may
     * be created here.
     */
    @Before fun самба() {
        // The phone's key store, which encrypts the passwords that the tests save before the app starts.
        Хост.запуститьПроцесс()
        Самба.запустить()
        шара = Самба.шара("diski")
        File(шара, "общая").mkdir()
        File(шара, "общая/внутри.txt").writeText("внутри")
        File(шара, "привет.txt").writeText("привет с диска")
    }

    @After fun завершить() = Хост.завершить()

    /**
     * This is the same row lookup as in ExplorerTest: index 0 is panel A, the first in the tree.
     */
    private fun строка(имя: String, панель: Int = 0) = compose.ждать(имя, панель + 1).let { compose.onAllNodesWithText(имя)[панель] }

    /** Открывает шару diski в панели А; панель Б — на папке телефона Diski, которую и отдаёт. */
    private fun открытьШару(): File {
        val diski = папкаТелефона(папки.root)
        Хост.папкиТелефона(папки.root)
        // All three entries are stored before launch, so both places exist at once. The password
        // key is "сеть:" followed by host, share and "phone" joined with "|", as in
        // aShareThatDoesNotExistShowsItsRefusal.
        Хранилище.добавитьУстройство(prefs, "Папка Diski", ПапкиТелефона.дерево("Diski"))
        Хранилище.добавитьСеть(prefs, ДанныеСети("127.0.0.1", "diski", Самба.ПОЛЬЗОВАТЕЛЬ))
        Хранилище.сохранитьПароль(prefs, "сеть:127.0.0.1|diski|phone", Самба.ПАРОЛЬ)
        Хост.запуститьПриложение()
        compose.onNodeWithText("\\\\127.0.0.1\\diski · phone").performScrollTo().performClick()
        return diski
    }

    @Test
    fun aNetworkDiskIsAddedGetsItsPasswordOpensAndIsRemoved() {
        Хост.запуститьПриложение()
        compose.onNodeWithText("Сетевой диск").performScrollTo().performClick()
        compose.поле("Общая папка, например D$", "diski")
        compose.поле("Пароль", "неверный")
        compose.onNodeWithText("Добавить").performClick()
        compose.ждать("Диск добавлен: \\\\127.0.0.1\\diski")
        compose.onNodeWithText("\\\\127.0.0.1\\diski · phone").performScrollTo().performClick()
        compose.ждать("Диск \\\\127.0.0.1\\diski не открылся")
        // STATUS_LOGON_FAILURE is the SMB status for refused credentials; it is looked for
        // anywhere in the shown text.
        assertTrue(compose.onAllNodesWithText("STATUS_LOGON_FAILURE", substring = true).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Закрыть").performClick()
        compose.кнопка("К местам")

        compose.действие("\\\\127.0.0.1\\diski", "Пароль диска")
        compose.ввести(Самба.ПАРОЛЬ)
        compose.ждать("Пароль сохранён")
        compose.onNodeWithText("\\\\127.0.0.1\\diski · phone").performScrollTo().performClick()
        строка("привет.txt")
        compose.кнопка("К местам")
        compose.действие("\\\\127.0.0.1\\diski", "Убрать")
        compose.onNodeWithText("\\\\127.0.0.1\\diski · phone").assertDoesNotExist()
    }

    @Test
    fun aShareThatDoesNotExistShowsItsRefusal() {
        Хранилище.добавитьСеть(prefs, ДанныеСети("127.0.0.1", "нет-такой", Самба.ПОЛЬЗОВАТЕЛЬ))
        Хранилище.сохранитьПароль(prefs, "сеть:127.0.0.1|нет-такой|phone", Самба.ПАРОЛЬ)
        Хост.запуститьПриложение()
        compose.onNodeWithText("\\\\127.0.0.1\\нет-такой · phone").performScrollTo().performClick()
        compose.ждать("Диск \\\\127.0.0.1\\нет-такой не открылся")
        // STATUS_BAD_NETWORK_NAME is the SMB status for a share name the server does not have.
        assertTrue(compose.onAllNodesWithText("STATUS_BAD_NETWORK_NAME", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun filesOnTheShareAreListedReadWrittenRenamedDeletedAndCreated() {
        val diski = открытьШару()

        строка("общая").performClick()
        строка("внутри.txt")
        compose.кнопка("Вверх")
        строка("привет.txt").долгоНажать()
        compose.кнопка("Копировать в другую панель")
        compose.ждать("Скопировано файлов: 1 (1/1)")
        assertEquals("привет с диска", File(diski, "привет.txt").readText())

        // фото.png exists only in the phone folder, so the first match is panel B's row. After the
        // copy, waiting for a second match confirms that the file reached the share.
        строка("фото.png", 0).долгоНажать()
        compose.кнопка("Копировать в другую панель")
        строка("фото.png", 1)
        assertArrayEquals(File(diski, "фото.png").readBytes(), File(шара, "фото.png").readBytes())

        строка("привет.txt").долгоНажать()
        compose.кнопка("Переименовать")
        compose.ввести("пока.txt")
        compose.ждать("Переименовано в пока.txt")
        assertEquals("привет с диска", File(шара, "пока.txt").readText())

        строка("пока.txt").долгоНажать()
        compose.кнопка("Удалить")
        compose.ждать("Удалено: 1 из 1")
        assertFalse(File(шара, "пока.txt").exists())

        compose.кнопка("Новая папка")
        compose.ввести("новая")
        compose.ждать("Папка создана: новая")
        assertTrue(File(шара, "новая").isDirectory)
    }

    @Test
    fun aListingThatComesBackAfterThePanelWentUpChangesNothing() {
        File(шара, "много").mkdir()
        // The 6000 empty files keep the listing of много running while the panel goes up.
        repeat(6000) { File(шара, "много/файл-$it.txt").createNewFile() }
        открытьШару()
        строка("много").performClick()
        compose.кнопка("Вверх")   // листинг «много» ещё идёт
        // панели дочитали: листинг «много» вернулся
        compose.ждать { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        строка("привет.txt")
        // Panel A is back at the root, and no name from много reached it, so the late listing was
        // dropped.
        assertTrue(compose.onAllNodesWithText("файл-", substring = true).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("не открылся", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun twoDisksWorkedOnAtOnceEachKeepTheirOwnFiles() {
        val c = Самба.шара("C$")
        val имена = (0 until 100).map { "f-$it.txt" }
        (имена + "на-C.txt").forEach { File(c, it).createNewFile() }
        имена.forEach { File(шара, it).createNewFile() }
        val diski = Сеть("127.0.0.1", "diski", Самба.ПОЛЬЗОВАТЕЛЬ, Самба.ПАРОЛЬ)
        val дискC = Сеть("127.0.0.1", "C$", Самба.ПОЛЬЗОВАТЕЛЬ, Самба.ПАРОЛЬ)
        val списки = ConcurrentLinkedQueue<List<String>>()
        val удалено = AtomicBoolean()
        // This runs on the common ForkJoinPool and lists C$ repeatedly until the deletions end. At
        // least one listing must finish for the last assertion to pass.
        val чтение = CompletableFuture.runAsync { while (!удалено.get()) списки += дискC.список("").map { it.имя } }
        // The 100 same-named files are deleted from diski through a second connection to the same
        // server while the reader lists C$.
        имена.forEach { diski.удалить(it) }
        удалено.set(true)
        чтение.join()
        assertEquals((имена + "на-C.txt").sorted(), c.list()!!.sorted())
        assertEquals(listOf("общая", "привет.txt"), шара.list()!!.sorted())
        // Every C$ listing taken during the deletes must hold на-C.txt and none may hold общая, a
        // diski entry, so the replies of the two shares never mix.
        assertTrue(списки.isNotEmpty() && списки.all { "на-C.txt" in it && "общая" !in it })
    }

    @Test
    fun aFileIsCopiedFromOneDiskOfThePcToAnother() {
        // Byte i is i*31 cut to 8 bits: for example, i = 9 gives 279, which is stored as 23.
        val данные = ByteArray(300_000) { (it * 31).toByte() }
        File(шара, "большой.bin").writeBytes(данные)
        val e = Самба.шара("E$")
        val откуда = Место(Сеть("127.0.0.1", "diski", Самба.ПОЛЬЗОВАТЕЛЬ, Самба.ПАРОЛЬ), "")
        val куда = Место(Сеть("127.0.0.1", "E$", Самба.ПОЛЬЗОВАТЕЛЬ, Самба.ПАРОЛЬ), "")
        // This copies straight between two shares without the UI, and the call is expected to
        // return 1 for the single entry given.
        assertEquals(1, Операции.копировать(откуда, listOf(Запись("большой.bin", false, данные.size.toLong())), куда, false))
        assertArrayEquals(данные, File(e, "большой.bin").readBytes())
    }

    @Test
    fun theDefaultDisksReachTheLocalSambaAndTakeACopyFromTheDiskList() {
        val c = Самба.шара("C$")
        File(c, "на-диске-C.txt").writeText("C")
        val diski = папкаТелефона(папки.root)
        Хост.папкиТелефона(папки.root)
        Хранилище.добавитьУстройство(prefs, "Папка Diski", ПапкиТелефона.дерево("Diski"))
        Хост.запуститьПриложение()
        // A default disk takes its password from its menu, then opens the local server's C$, where
        // the file written above is listed.
        compose.действие("\\\\$НАШ_ПК\\C$", "Пароль диска")
        compose.ввести(Самба.ПАРОЛЬ)
        compose.onNodeWithText("\\\\$НАШ_ПК\\C$ · phone").performScrollTo().performClick()
        строка("на-диске-C.txt")

        compose.кнопка("К местам")
        compose.onNodeWithText("Папка Diski").performScrollTo().performClick()
        строка("документы").performClick()
        строка("план.txt").долгоНажать()
        // The target is picked from a list of disks rather than from the other panel, and the copy
        // lands in the root of C$.
        compose.кнопка("Копировать на диск")
        compose.onNodeWithText("Диск C:  —  Мой компьютер").performClick()
        compose.ждать("Скопировано файлов: 1 (1/1)")
        assertEquals(File(diski, "документы/план.txt").readText(), File(c, "план.txt").readText())
    }
}

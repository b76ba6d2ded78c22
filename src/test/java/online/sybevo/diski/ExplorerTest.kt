/*
 * UI tests drive the file panels through Compose nodes. Each test builds a phone folder inside a
 * JUnit temporary directory and launches the app through Хост. It then acts on nodes found by text
 * or content description and checks the results both on screen and in the files under diski.
 * открытьDiski leaves panel A at the folder's root, and строка picks a row in panel A or B.
 * Хост.завершить runs after every test.
 */
package online.sybevo.diski

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import online.sybevo.diski.stubs.Хост
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExplorerTest {
    @get:Rule val compose = правилоЭкрана()

    @After fun завершить() = Хост.завершить()
    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards, so files from one test
     * never reach the next.
     */
    @get:Rule val папки = TemporaryFolder()
    private lateinit var diski: File

    /** Папка Diski добавлена через системный выбор папки; приложение запущено заново и открыло её. */
    private fun открытьDiski() {
        diski = папкаТелефона(папки.root)
        Хост.папкиТелефона(папки.root)
        // use closes this first scenario, even on failure, before Хост.снова() runs.
        Хост.запуститьПриложение().use { сценарий ->
            compose.onNodeWithText("Добавить папку").performScrollTo().performClick()
            Хост.выбратьПапку(сценарий, "Diski")
            compose.ждать("Папка добавлена: Папка Diski")
        }
        Хост.снова()
        compose.onNodeWithText("Папка Diski").performClick()
    }

    /** Строка записи в панели А (первая в дереве) или Б. */
    private fun строка(имя: String, панель: Int = 0) = compose.ждать(имя, панель + 1).let { compose.onAllNodesWithText(имя)[панель] }

    @Test
    fun aPickedFolderIsListedEnteredLeftAndRemoved() {
        diski = папкаТелефона(папки.root)
        Хост.папкиТелефона(папки.root)
        val сценарий = Хост.запуститьПриложение()
        compose.onNodeWithText("Добавить папку").performScrollTo().performClick()
        Хост.выбратьПапку(сценарий, null)
        compose.onNodeWithText("Папка Diski").assertDoesNotExist()
        compose.onNodeWithText("Добавить папку").performScrollTo().performClick()
        Хост.выбратьПапку(сценарий, "Diski")
        compose.onNodeWithText("Папка Diski").performClick()

        строка("документы").assertExists()
        строка("фото.png").assertExists()
        // .скрытый stays hidden until "Скрытые файлы" is turned on, as
        // sortBySizeReversedAndHiddenFiles checks.
        compose.onNodeWithText(".скрытый").assertDoesNotExist()
        строка("документы").performClick()
        compose.ждать("Папка Diski документы")
        строка("отчёт.txt").assertExists()
        compose.кнопка("Вверх")
        compose.onNodeWithText("Папка Diski документы").assertDoesNotExist()
        // The file is created behind the app's back, so the row seen after "Обновить" must come
        // from a fresh listing.
        File(diski, "новый.txt").writeText("новый")
        compose.кнопка("Обновить")
        строка("новый.txt").assertExists()

        compose.кнопка("К местам")
        compose.действие("Папка Diski", "Убрать")
        compose.onNodeWithText("Папка Diski").assertDoesNotExist()
    }

    @Test
    fun sortBySizeReversedAndHiddenFiles() {
        открытьDiski()
        compose.кнопка("Сортировка")
        compose.onNodeWithText("По размеру").performClick()
        compose.кнопка("Сортировка")
        compose.onNodeWithText("Обратный порядок").performClick()
        // Comparing the tops with their sorted copy requires the rows to stand top to bottom in
        // this order: tops 40, 90, 140 pass, while 90, 40, 140 fail.
        val сверху = listOf("документы", "большой.bin", "фото.png").map { строка(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(сверху.sorted(), сверху)
        compose.кнопка("Сортировка")
        compose.onNodeWithText("Скрытые файлы").performClick()
        строка(".скрытый").assertExists()
    }

    @Test
    fun copyAndMoveTheSelectionToTheOtherPanel() {
        открытьDiski()
        строка("документы").performClick()
        строка("отчёт.txt").долгоНажать()
        строка("план.txt").долгоНажать()
        compose.ждать("Выделено: 2")
        compose.кнопка("Копировать в другую панель")
        compose.ждать("Скопировано файлов: 2 (2/2)")
        // Panel A is inside документы, and the copies land in the root of diski, the folder that
        // panel B shows.
        for (имя in listOf("отчёт.txt", "план.txt"))
            assertArrayEquals(File(diski, "документы/$имя").readBytes(), File(diski, имя).readBytes())
        строка("отчёт.txt", 1).assertExists()

        // Index 0 is the original in документы, not the copy shown in panel B.
        строка("план.txt").долгоНажать()
        // The earlier copy is removed so that the moved file lands on a free name.
        File(diski, "план.txt").delete()
        compose.кнопка("Перенести в другую панель")
        compose.ждать("Перенесено файлов: 1 (1/1)")
        assertFalse(File(diski, "документы/план.txt").exists())
        assertEquals("план", File(diski, "план.txt").readText())
    }

    @Test
    fun deleteRenameNewFolderAndFolderSize() {
        открытьDiski()
        строка("большой.bin").долгоНажать()
        compose.кнопка("Удалить")
        compose.ждать("Удалено: 1 из 1")
        assertFalse(File(diski, "большой.bin").exists())

        строка("фото.png").долгоНажать()
        compose.кнопка("Переименовать")
        compose.ввести("снимок.png")
        compose.ждать("Переименовано в снимок.png")
        assertTrue(File(diski, "снимок.png").exists())

        compose.кнопка("Новая папка")
        compose.ввести("архив")
        compose.ждать("Папка создана: архив")
        assertTrue(File(diski, "архив").isDirectory)

        строка("документы").долгоНажать()
        compose.кнопка("Свойства")
        // The expected size sums regular files at any depth below документы and is formatted by
        // размерСтрокой, so the text must match exactly: files of 4 and 6 bytes give "Размер: "
        // plus размерСтрокой(10).
        compose.ждать("Размер: ${размерСтрокой(File(diski, "документы").walk().filter { it.isFile }.sumOf { it.length() })}")
    }

    @Test
    fun searchFindsBelowTheFolderAndOpensTheResultsFolder() {
        открытьDiski()
        compose.кнопка("Поиск")
        // The lower-case query finds "Найди-Меня.txt" two levels down, so matching must ignore
        // case and reach nested folders.
        compose.ввести("найди")
        compose.ждать("Найдено: 1")
        compose.onNodeWithText("Найди-Меня.txt  —  документы/глубже").performClick()
        compose.ждать("Папка Diski документы/глубже")
        строка("Найди-Меня.txt").assertExists()
    }

    @Test
    fun aFavouriteFolderOpensAgainFromPlaces() {
        открытьDiski()
        строка("документы").performClick()
        compose.кнопка("В избранное")
        compose.кнопка("К местам")
        compose.onNodeWithText("★ Папка Diski документы").performScrollTo().performClick()
        compose.ждать("Папка Diski документы")
    }

    @Test
    fun aProtectedFolderAsksForThePassword() {
        открытьDiski()
        строка("документы").performClick()
        compose.кнопка("Закрыть папку паролем")
        // Both passwords are typed without pressing the button again, so the prompt must stay open
        // after the too-short 123.
        compose.ввести("123")
        compose.ждать("Пароль короткий — минимум 4 знака")
        compose.ввести("1234")
        compose.ждать("Папка закрыта паролем")
        compose.onNodeWithContentDescription("Снять пароль с папки").assertExists()

        compose.кнопка("К местам")
        compose.onNodeWithText("Папка Diski").performClick()
        строка("документы").performClick()
        compose.ждать("Пароль на папку документы")
        compose.ввести("0000")
        compose.ждать("Пароль не подошёл")
        compose.onAllNodesWithText("Папка Diski документы").assertCountEquals(0)
        compose.ввести("1234")
        compose.ждать("Папка Diski документы")

        compose.кнопка("Снять пароль с папки")
        // A wrong password leaves the protection on, as the still-present button shows.
        compose.ввести("0000")
        compose.onNodeWithContentDescription("Снять пароль с папки").assertExists()
        compose.ввести("1234")
        compose.ждать("Пароль с папки снят")
    }
}

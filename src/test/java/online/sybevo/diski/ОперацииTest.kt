/*
 * Checks Операции and Панель against a phone folder prepared by папкаТелефона and reached through
 * Локальный over its tree URI. The assertions depend on that tree: документы holds three files,
 * one of them under глубже, and the top level has фото.png, большой.bin and .скрытый. The helper
 * запись finds an entry by listing its parent. Copy, move, cancel, delete, search and size are
 * checked directly, and Панель is checked for ordering, hidden files and errors.
 */
package online.sybevo.diski

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import online.sybevo.diski.stubs.Хост
import online.sybevo.diski.stubs.ПапкиТелефона
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Правила Операций и Панели на папке телефона (Локальный через системное хранилище). */
@RunWith(AndroidJUnit4::class)
class ОперацииTest {
    @get:Rule val папки = TemporaryFolder()
    private lateinit var diski: File
    private lateinit var источник: Локальный

    @Before
    fun папка() {
        diski = папкаТелефона(папки.root)
        Хост.папкиТелефона(папки.root)
        источник = Локальный(ApplicationProvider.getApplicationContext(), ПапкиТелефона.дерево("Diski"), "Папка Diski")
    }

    // Панель keeps Compose state: its changes, made here outside any screen, are handed to the main
    // thread, which runs them out before the next test (else Robolectric drops them, and Compose waits).
    @After fun разослать() = shadowOf(Looper.getMainLooper()).runToEndOfTasks()

    /**
     * first throws when no entry in the parent has that last path segment.
     */
    private fun запись(путь: String) = источник.список(родитель(путь)).first { it.имя == путь.substringAfterLast('/') }

    @Test
    fun copyKeepsTheTreeAndItsBytesMoveRemovesTheSourcesCancelStops() {
        File(diski, "копии").mkdir()
        val ход = mutableListOf<Ход>()
        // The count covers nested files, 3 in all, and the final progress entry reports the total
        // with 1 of 1.
        val скопировано = Операции.копировать(Место(источник, ""), listOf(запись("документы")), Место(источник, "копии"), false, { ход += it })
        assertEquals(3, скопировано)
        for (f in listOf("отчёт.txt", "план.txt", "глубже/Найди-Меня.txt"))
            assertArrayEquals(File(diski, "документы/$f").readBytes(), File(diski, "копии/документы/$f").readBytes())
        assertEquals(Ход("Скопировано файлов: 3", 1, 1), ход.last())
        // Copying again over the existing tree replaces files completely, so the shorter text is
        // not left with leftover bytes.
        File(diski, "документы/отчёт.txt").writeText("короче")
        Операции.копировать(Место(источник, ""), listOf(запись("документы")), Место(источник, "копии"), false)
        assertEquals("короче", File(diski, "копии/документы/отчёт.txt").readText())

        // Passing true moves the files: it copies them and then removes the source folder.
        val перенесено = Операции.копировать(Место(источник, "копии"), listOf(запись("копии/документы")), Место(источник, ""), true)
        assertEquals(3, перенесено)
        assertFalse(File(diski, "копии/документы").exists())

        var файлов = 0
        // The cancel check turns true after the first "Копирую" progress, so the copy stops after
        // one file.
        val до = Операции.копировать(Место(источник, "документы"), источник.список("документы").filter { !it.папка },
            Место(источник, "копии"), false, { if (it.текст.startsWith("Копирую")) файлов++ }, { файлов >= 1 })
        assertEquals(1, до)
    }

    @Test
    fun deleteGoesOnPastAFailureSearchAndSizeGoBelowTheFolder() {
        val ход = mutableListOf<String>()
        // The missing entry is reported and skipped, and the count includes only the one real
        // deletion.
        val удалено = Операции.удалить(Место(источник, ""), listOf(Запись("нет-такого", false), запись("фото.png")), { ход += it.текст })
        assertEquals(1, удалено)
        assertTrue(ход.any { it.startsWith("Не удалить нет-такого") })
        assertFalse(File(diski, "фото.png").exists())

        // Search ignores case and returns each hit's folder paired with its entry.
        assertEquals(listOf("документы/глубже" to "Найди-Меня.txt"),
            Операции.найти(Место(источник, ""), "НАЙДИ").map { (папка, з) -> папка to з.имя })
        var глубоко = File(diski, "документы")
        // Nine more levels below документы put this file beyond the search depth, so it is not
        // found.
        repeat(9) { глубоко = File(глубоко, "у$it").apply { mkdir() } }
        File(глубоко, "найди-глубоко.txt").writeText("x")
        assertTrue(Операции.найти(Место(источник, ""), "глубоко").isEmpty())

        // Size counts every file below the folder, nested ones included.
        val всего = File(diski, "документы").walk().filter { it.isFile }.sumOf { it.length() }
        assertEquals(всего, Операции.размер(Место(источник, ""), "документы"))
    }

    @Test
    fun refreshHidesDotFilesSortsAndClearsTheListOnAnError() = runBlocking {
        val панель = Панель(источник, "")
        панель.обновить()
        // Folders come first, then files by name, and dot files are hidden.
        assertEquals(listOf("документы", "большой.bin", "фото.png"), панель.записи.map { it.имя })
        панель.показыватьСкрытые = true
        панель.порядок = Порядок.РАЗМЕР
        панель.обратно = true
        панель.обновить()
        // In reversed size order, the folder still comes first and the hidden file now appears
        // last.
        assertEquals(listOf("документы", "большой.bin", "фото.png", ".скрытый"), панель.записи.map { it.имя })
        панель.путь = "нет-такой"
        панель.обновить()
        assertEquals("Не найдено: нет-такой", панель.ошибка)
        // A missing path sets the error, empties the list and clears the loading flag.
        assertTrue(панель.записи.isEmpty())
        assertFalse(панель.загрузка)
    }
}

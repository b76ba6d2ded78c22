/*
 * Opens files from the explorer of a device folder named "Папка Diski", which is registered over a
 * temporary root, and checks the viewer for each file kind. Pictures show a title with the size
 * and close on Back. Text is cut at 512 KB, and a broken picture shows a decode error. For video
 * and sound, the test copies the file into filesDir/download and reads the player's current media
 * item through the view tree. A PDF goes out to a system app. The last test calls
 * рядомЛежащиеСубтитры and Операции.вКэш directly and checks subtitle lookup and names containing
 * "../".
 */
package online.sybevo.diski

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import online.sybevo.diski.stubs.Хост
import online.sybevo.diski.stubs.ПапкиТелефона
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Просмотр файла, открытого из проводника, по видам файлов. */
@RunWith(AndroidJUnit4::class)
class ViewerTest {
    @get:Rule val compose = правилоЭкрана()
    @get:Rule val папки = TemporaryFolder()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var папка: File
    private lateinit var сценарий: ActivityScenario<MainActivity>

    @Before fun папка() {
        папка = File(папки.root, "Diski").apply { mkdirs() }
        Хост.папкиТелефона(папки.root)
        // Registers the folder under the name "Папка Diski" through its tree URI, so that the
        // explorer lists it on start.
        ctx.getSharedPreferences("diski", Context.MODE_PRIVATE).let { Хранилище.добавитьУстройство(it, "Папка Diski", ПапкиТелефона.дерево("Diski")) }
    }

    @After fun завершить() = Хост.завершить()

    /** Кладёт файлы в папку, запускает приложение и открывает [имя] из проводника. */
    private fun открыть(имя: String) {
        сценарий = Хост.запуститьПриложение()
        compose.onNodeWithText("Папка Diski").performScrollTo().performClick()
        compose.ждать(имя, 2)
        // The name can appear in more than one node, so the first one is tapped.
        compose.onAllNodesWithText(имя)[0].performClick()
    }

    /**
     * Walks the view tree depth-first and returns the first view of the class, or null when none
     * matches.
     */
    private fun <T : View> найти(вид: View, класс: Class<T>): T? = if (класс.isInstance(вид)) класс.cast(вид)
        else (вид as? ViewGroup)?.let { г -> (0 until г.childCount).firstNotNullOfOrNull { найти(г.getChildAt(it), класс) } }

    @Test
    fun aPictureOpensAndBackClosesTheViewer() {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", File(папка, "картинка.png"))
        открыть("картинка.png")
        // The viewer title is the device name, a middle dot and the file's size as формatted by
        // размерСтрокой.
        compose.ждать("Папка Diski · ${размерСтрокой(File(папка, "картинка.png").length())}")
        // Waits for the loading text to disappear before checking that no error is shown.
        compose.ждать { compose.onAllNodesWithText("Открываю…").fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodesWithText("Ошибка", substring = true).fetchSemanticsNodes().isEmpty())
        сценарий.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.ждать("Папка Diski")
        compose.onNodeWithText("Папка Diski · ${размерСтрокой(File(папка, "картинка.png").length())}").assertDoesNotExist()
    }

    @Test
    fun textShowsItsFirst512KbAndABrokenPictureItsError() {
        // Each 'я' takes two bytes in UTF-8, so 300000 of them make about 600000 bytes, which is
        // over 512 KB. The cut note must appear, and the first line must still be visible.
        File(папка, "большой.txt").writeText("строка текста\n" + "я".repeat(300_000))
        // Two hundred bytes of 7 are not a valid image, so decoding fails.
        File(папка, "битая.png").writeBytes(ByteArray(200) { 7 })
        открыть("большой.txt")
        compose.ждать("…(файл большой, показаны первые 512 КБ)", substring = true)
        compose.ждать("строка текста", substring = true)
        сценарий.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.ждать("битая.png")
        compose.onAllNodesWithText("битая.png")[0].performClick()
        compose.ждать("Ошибка: не удалось декодировать изображение")
    }

    /** Что играет плеер просмотра, когда он готов. */
    private fun играет(): androidx.media3.common.MediaItem.LocalConfiguration {
        var что: androidx.media3.common.MediaItem.LocalConfiguration? = null
        compose.ждать {
            // The player view may not exist yet, so each poll enters the activity again and
            // searches its decor view.
            сценарий.onActivity { что = найти(it.window.decorView, PlayerView::class.java)?.player?.currentMediaItem?.localConfiguration }
            что != null
        }
        return что!!
    }

    @Test
    fun videoAndSoundArePlayedWithTheAdjacentSubtitles() {
        // The bytes are not real media; the test checks only what is handed to the player.
        File(папка, "фильм.mp4").writeBytes(ByteArray(1000) { it.toByte() })
        File(папка, "фильм.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nПривет\n")
        File(папка, "песня.mp3").writeBytes(ByteArray(500))
        открыть("фильм.mp4")
        // Played files are copied here first, and the player gets file URIs into this folder.
        val загрузки = File(ctx.filesDir, "download")
        val видео = играет()
        assertEquals(android.net.Uri.fromFile(File(загрузки, "фильм.mp4")), видео.uri)
        // The subtitle beside the video is copied next to it unchanged and attached as the item's
        // only subtitle track.
        assertEquals(android.net.Uri.fromFile(File(загрузки, "фильм.srt")), видео.subtitleConfigurations.single().uri)
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nПривет\n", File(загрузки, "фильм.srt").readText())
        сценарий.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.ждать("песня.mp3")
        compose.onAllNodesWithText("песня.mp3")[0].performClick()
        // The copy is made asynchronously, so the test waits for it before reading the player.
        compose.ждать { File(загрузки, "песня.mp3").exists() }
        assertEquals(android.net.Uri.fromFile(File(загрузки, "песня.mp3")), играет().uri)
    }

    @Test
    fun aPdfIsCopiedAndHandedToASystemApp() {
        File(папка, "документ.pdf").writeText("%PDF-1.4\n%%EOF\n")
        открыть("документ.pdf")
        // The viewer shows this text while the PDF is handed to a system app.
        compose.ждать("Нечего показать")
        val намерение = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, намерение.action)
        // The name is percent-encoded as UTF-8 and served from download/ through the same provider
        // authority as updates.
        assertEquals("content://online.sybevo.diski.updater/download/%D0%B4%D0%BE%D0%BA%D1%83%D0%BC%D0%B5%D0%BD%D1%82.pdf", намерение.data.toString())
        assertEquals("application/pdf", намерение.type)
        assertTrue(намерение.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF-1.4\n%%EOF\n", File(ctx.filesDir, "download/документ.pdf").readText())
    }

    @Test
    fun subtitlesAreFoundBesideTheVideoAndNamesCannotLeaveTheDownloadFolder() {
        val источник = Локальный(ctx, ПапкиТелефона.дерево("Diski"), "Папка Diski")
        val место = Место(источник, "")
        File(папка, "кино.mkv").writeText("x")
        // With no subtitle file the lookup gives null. Once кино.ru.srt exists it is found, and
        // once кино.srt also exists, that file is returned instead.
        assertNull(рядомЛежащиеСубтитры(ctx, место, Запись("кино.mkv", false)))
        File(папка, "кино.ru.srt").writeText("ru")
        assertEquals("ru", рядомЛежащиеСубтитры(ctx, место, Запись("кино.mkv", false))!!.readText())
        File(папка, "кино.srt").writeText("srt")
        assertEquals("srt", рядомЛежащиеСубтитры(ctx, место, Запись("кино.mkv", false))!!.readText())

        File(папки.root, "снаружи.mkv").writeText("x")
        File(папки.root, "снаружи.srt").writeText("x")
        // A name containing "../" points outside the device folder. Caching it throws
        // SecurityException, and the subtitle lookup gives null instead of reading снаружи.srt.
        val выше = Запись("../снаружи.mkv", false)
        assertTrue(runCatching { Операции.вКэш(ctx, место, выше) }.exceptionOrNull() is SecurityException)
        assertNull(рядомЛежащиеСубтитры(ctx, место, выше))
    }
}

/*
 * Fills the ready or error state for a file preview, choosing the path by the file's kind. Video
 * and audio are copied to a local cache and any nearby subtitles are looked up, pictures are
 * decoded into a bitmap, and text is read as UTF-8. Any other kind is cached and handed to a
 * system app. Every exception ends in the error state.
 */
package online.sybevo.diski

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.io.File

/** Готовит предпросмотр файла: ошибка, готовность либо запуск системного приложения. */
internal fun loadPreview(
    kind: Вид,
    place: Место,
    entry: Запись,
    context: Context,
    errorState: MutableState<String>,
    readyState: MutableState<Any?>,
    subtitlesState: MutableState<File?>,
) {
    try {
        val path = соединить(place.путь, entry.имя)
        when (kind) {
            Вид.ВИДЕО, Вид.ЗВУК -> {
                val local = Операции.вКэш(context, place, entry)
                // Subtitles are stored before the ready value, so anything reacting to the ready
                // value already finds them.
                subtitlesState.value = рядомЛежащиеСубтитры(context, place, entry)
                readyState.value = local
            }
            Вид.КАРТИНКА -> {
                val bitmap = place.источник.читать(path).use { s ->
                    BitmapFactory.decodeStream(s)
                }
                // decodeStream returns null for data it cannot decode as an image.
                if (bitmap == null) errorState.value = "Не получилось показать картинку"
                else readyState.value = bitmap
            }
            Вид.ТЕКСТ -> {
                // Text preview is capped at 512 * 1024 = 524288 bytes. A read may return fewer
                // bytes than asked, so reads go on until the cap or the end of the stream (-1).
                val max = 512 * 1024
                val bytes = place.источник.читать(path).use { s ->
                    val buf = ByteArray(max)
                    var n = 0
                    while (n < max) { val r = s.read(buf, n, max - n); if (r < 0) break; n += r }
                    buf.copyOf(n)
                }
                // If the cap cuts a multi-byte character, String replaces the broken tail instead
                // of throwing.
                readyState.value = String(bytes, java.nio.charset.Charset.forName("UTF-8"))
            }
            else -> {
                val local = Операции.вКэш(context, place, entry)
                readyState.value = local
                отдатьСистеме(context, local, mimeПоИмени(entry.имя))
            }
        }
    } catch (e: Exception) {
        // An exception with no message falls back to the fixed text.
        errorState.value = e.message ?: "Не открыть файл"
    }
}

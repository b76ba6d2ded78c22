/*
 * Maps file names to a kind, a MIME type and an icon, and formats sizes, dates and the sort order
 * for panel listings. Both видПоИмени and mimeПоИмени read one table built once from extension
 * lists. The table is keyed by the lower-cased text after the last dot, so a name's kind and its
 * MIME type always come from the same entry. Folders never go through the table.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.ui.graphics.vector.ImageVector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Расширение файла → его вид и MIME-тип. */
private val ПО_РАСШИРЕНИЮ: Map<String, Pair<Вид, String>> = buildMap {
    // Each listed extension gets its own entry that points at the same kind and type, and a later
    // call for the same extension would overwrite the earlier entry.
    fun вид(в: Вид, mime: String, vararg расширения: String) = расширения.forEach { put(it, в to mime) }
    вид(Вид.КАРТИНКА, "image/jpeg", "jpg", "jpeg")
    вид(Вид.КАРТИНКА, "image/png", "png")
    вид(Вид.КАРТИНКА, "image/gif", "gif")
    вид(Вид.КАРТИНКА, "image/bmp", "bmp")
    вид(Вид.КАРТИНКА, "image/webp", "webp")
    вид(Вид.КАРТИНКА, "image/heif", "heic", "heif")
    вид(Вид.ВИДЕО, "video/mp4", "mp4", "m4v")
    вид(Вид.ВИДЕО, "video/x-matroska", "mkv")
    вид(Вид.ВИДЕО, "video/x-msvideo", "avi")
    вид(Вид.ВИДЕО, "video/quicktime", "mov")
    вид(Вид.ВИДЕО, "video/webm", "webm")
    вид(Вид.ВИДЕО, "video/3gpp", "3gp")
    вид(Вид.ВИДЕО, "video/mp2t", "ts")
    вид(Вид.ЗВУК, "audio/mpeg", "mp3")
    вид(Вид.ЗВУК, "audio/mp4", "m4a")
    вид(Вид.ЗВУК, "audio/aac", "aac")
    вид(Вид.ЗВУК, "audio/x-wav", "wav")
    вид(Вид.ЗВУК, "audio/flac", "flac")
    вид(Вид.ЗВУК, "audio/ogg", "ogg", "oga")
    вид(Вид.ЗВУК, "audio/opus", "opus")
    вид(Вид.ТЕКСТ, "text/plain", "txt", "log", "md", "ini", "conf", "cfg", "srt", "sh", "bat", "py", "kt", "java", "c", "h", "cpp", "js", "css", "yml", "yaml", "properties")
    вид(Вид.ТЕКСТ, "text/csv", "csv")
    вид(Вид.ТЕКСТ, "text/html", "html", "htm")
    вид(Вид.ТЕКСТ, "text/xml", "xml")
    вид(Вид.ТЕКСТ, "application/json", "json")
    вид(Вид.PDF, "application/pdf", "pdf")
    вид(Вид.АРХИВ, "application/zip", "zip")
    вид(Вид.АРХИВ, "application/vnd.rar", "rar")
    вид(Вид.АРХИВ, "application/x-7z-compressed", "7z")
    вид(Вид.АРХИВ, "application/x-tar", "tar")
    вид(Вид.АРХИВ, "application/gzip", "gz", "tgz")
    вид(Вид.АРХИВ, "application/x-bzip2", "bz2")
    вид(Вид.АРХИВ, "application/x-xz", "xz")
    вид(Вид.APK, "application/vnd.android.package-archive", "apk")
}

/**
 * Only the part after the last dot counts, lower-cased, so "Фото.Backup.JPG" gives "jpg". A name
 * with no dot, or one ending in a dot, gives "", which is not a table key, so it falls to ДРУГОЕ
 * and octet-stream.
 */
private fun расширение(имя: String): String =
    if ('.' in имя) имя.substringAfterLast('.').lowercase() else ""

/** Вид записи по имени; папка — всегда ПАПКА, незнакомое расширение — ДРУГОЕ. */
fun видПоИмени(имя: String, папка: Boolean): Вид =
    if (папка) Вид.ПАПКА else ПО_РАСШИРЕНИЮ[расширение(имя)]?.first ?: Вид.ДРУГОЕ

/** MIME-тип по имени файла, для системных приложений; незнакомое — application/octet-stream. */
fun mimeПоИмени(имя: String): String =
    ПО_РАСШИРЕНИЮ[расширение(имя)]?.second ?: "application/octet-stream"

/** Значок записи в списке по её виду. */
fun значокВида(запись: Запись): ImageVector = when (запись.вид) {
    Вид.ПАПКА -> Icons.Default.Folder
    Вид.КАРТИНКА -> Icons.Default.Image
    Вид.ВИДЕО -> Icons.Default.Movie
    Вид.ЗВУК -> Icons.Default.MusicNote
    Вид.ТЕКСТ -> Icons.Default.Description
    Вид.PDF -> Icons.Default.PictureAsPdf
    Вид.АРХИВ -> Icons.Default.Archive
    Вид.APK -> Icons.Default.Android
    Вид.ДРУГОЕ -> Icons.Default.InsertDriveFile
}

/** Размер для людей: байты, КБ, МБ, ГБ, ТБ (по 1024). */
fun размерСтрокой(байт: Long): String {
    // Values under 1024 stay in whole bytes, so 512 gives "512 Б", and negative values also end
    // here.
    if (байт < 1024) return "$байт Б"
    var значение = байт.toDouble()
    // Each step divides by 1024 and stops at the first unit under 1024: 1536 becomes 1.5 in КБ,
    // giving "1,5 КБ" with the Russian decimal comma.
    for (единица in listOf("КБ", "МБ", "ГБ", "ТБ")) {
        значение /= 1024
        // ТБ is the last unit, so anything larger is still shown in terabytes, for example "2048,0
        // ТБ".
        if (значение < 1024 || единица == "ТБ") return String.format(Locale("ru"), "%.1f %s", значение, единица)
    }
    return "$байт Б"
}

/** Дата изменения «дд.мм.гггг чч:мм»; неизвестная (0) — пустая строка. */
fun датаСтрокой(мс: Long): String =
    if (мс <= 0) "" else SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(мс))

/**
 * Порядок списка панели: папки всегда впереди, внутри — по выбранному [порядок];
 * [обратно] переворачивает только его, равные по нему идут по имени.
 */
fun отсортировать(записи: List<Запись>, порядок: Порядок, обратно: Boolean): List<Запись> {
    val поИмени = compareBy<Запись, String>(String.CASE_INSENSITIVE_ORDER) { it.имя }
    val ключ: Comparator<Запись> = when (порядок) {
        Порядок.ИМЯ -> поИмени
        Порядок.РАЗМЕР -> compareBy<Запись> { it.размер }.then(поИмени)
        Порядок.ДАТА -> compareBy<Запись> { it.изменён }.then(поИмени)
        Порядок.ТИП -> compareBy<Запись> { расширение(it.имя) }.then(поИмени)
    }
    // False sorts before true, so !папка puts folders first, and reversing only the key keeps them
    // on top. The reversed key also reverses its name tie-break, so entries of equal size then run
    // from Я to А.
    return записи.sortedWith(compareBy<Запись> { !it.папка }.then(if (обратно) ключ.reversed() else ключ))
}

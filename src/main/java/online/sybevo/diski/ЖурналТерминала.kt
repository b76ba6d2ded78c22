/*
 * Appends one timestamped line per call to a single log file in the app's folder, creating the
 * file on first write.
 */
package online.sybevo.diski

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал SSH — простой файл в папке приложения. Ошибки записи молча пропускаются.
 */
object ЖурналТерминала {
    /**
     * Uses app-specific external storage when it is available, otherwise internal storage.
     */
    fun путь(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "ssh-журнал.txt")

    fun добавить(ctx: Context, строка: String) {
        runCatching {
            val stamp = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale("")).format(Date())
            путь(ctx).appendText("$stamp  $строка\n")
        }
    }
}

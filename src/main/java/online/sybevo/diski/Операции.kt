/*
 * Runs file operations on storage sources: recursive copy or move, delete, case-insensitive search
 * and size totals, plus copying one file into the app's local download folder. Most walks are
 * nested recursive functions over источник.список. A listing that throws is caught and treated as
 * empty or skipped. Long operations poll the отмена callback between steps and report progress
 * through ход.
 */
package online.sybevo.diski

import android.content.Context
import java.io.File

/**
 * Операции над записями хранилища: копирование, перенос, удаление, поиск и подсчёт размера.
 */
object Операции {

    /** Перенести или скопировать список внутри хранилища или в другое хранилище. */
    fun копировать(
        откуда: Место,
        записи: List<Запись>,
        куда: Место,
        переносить: Boolean,
        ход: (Ход) -> Unit = {},
        отмена: () -> Boolean = { false },
        всего: Int = записи.size
    ): Int {
        // Both counters go up once per copied file. done is the value returned and current is the
        // progress position.
        var done = 0
        var current = 0
        // sourcePath — полный путь файла в источнике, destination — папка назначения
        fun одинФайл(sourcePath: String, name: String, destination: String) {
            if (отмена()) return
            ход(Ход("${if (переносить) "Переношу " else "Копирую "}$name", current, всего))
            val stream = откуда.источник.читать(sourcePath)
            // Errors from читать or писать are not caught here and leave копировать. The source
            // file is deleted only after писать has returned.
            stream.use { куда.источник.писать(соединить(destination, name), it) }
            done++
            current++
            if (переносить) откуда.источник.удалить(sourcePath)
        }
        fun обойти(sourcePath: String, record: Запись, destination: String) {
            if (отмена()) return
            val currentSource = соединить(sourcePath, record.имя)
            if (!record.папка) {
                одинФайл(currentSource, record.имя, destination)
                return
            }
            val targetFolder = соединить(destination, record.имя)
            // An existing target folder is reused, so the copied contents merge into it.
            if (!куда.источник.существует(targetFolder)) куда.источник.папку(targetFolder)
            runCatching { откуда.источник.список(currentSource) }.getOrDefault(emptyList()).forEach {
                обойти(currentSource, it, targetFolder)
            }
            // При переносе пустая после копирования папка-источник удаляется
            if (переносить && !отмена() && runCatching { откуда.источник.список(currentSource) }.getOrDefault(emptyList()).isEmpty()) {
                runCatching { откуда.источник.удалить(currentSource) }
            }
        }
        for (record in записи) {
            if (отмена()) break
            // Each top-level record is resolved against откуда.путь and copied into куда.путь.
            обойти(откуда.путь, record, куда.путь)
        }
        // The final report always shows всего of всего, even if the copy stopped early.
        ход(Ход("${if (переносить) "Перенесено файлов: " else "Скопировано файлов: "}$done", всего, всего))
        return done
    }

    /** Удалить список и вернуть число удалённых записей. */
    fun удалить(место: Место, записи: List<Запись>, ход: (Ход) -> Unit = {}): Int {
        var done = 0
        for (r in записи) {
            // The progress position is the number of successful deletions, not the loop index, so
            // failed records hold it back.
            ход(Ход("Удаляю ${r.имя}", done, записи.size))
            // A failure is reported for that record only, and the loop goes on with the next one.
            runCatching { место.источник.удалить(соединить(место.путь, r.имя)) }
                .onSuccess { done++ }
                .onFailure { ход(Ход("Не удалить ${r.имя}: ${it.message}")) }
        }
        return done
    }

    /**
     * Найти записи по части имени, без учёта регистра.
     * Поиск идёт вглубь, не дальше восьми уровней вложенности.
     */
    fun найти(
        место: Место,
        часть: String,
        предел: Int = 2000,
        отмена: () -> Boolean = { false }
    ): List<Pair<String, Запись>> {
        val out = mutableListOf<Pair<String, Запись>>()
        val needle = часть.lowercase()
        fun шаг(dir: String, depth: Int) {
            // The start folder is depth 0, so folders down to depth 8 are listed. Subfolders of a
            // depth-8 folder return at once.
            if (out.size >= предел || отмена() || depth > 8) return
            val records = runCatching { место.источник.список(dir) }.getOrNull() ?: return
            for (r in records) {
                if (out.size >= предел || отмена()) return
                // A matching folder is both added and searched into. Each pair holds the parent
                // path and the record.
                if (частьСовпала(r.имя, needle)) out += dir to r
                if (r.папка) шаг(соединить(dir, r.имя), depth + 1)
            }
        }
        шаг(место.путь, 0)
        return out
    }

    private fun частьСовпала(имя: String, искомое: String): Boolean =
        имя.lowercase().contains(искомое)

    /** Размер каталога в байтах; после `предел` учтённых файлов вложенные папки больше не обходятся. */
    fun размер(место: Место, путь: String, предел: Int = 4000): Long {
        var acc = 0L
        var seen = 0
        fun шаг(dir: String) {
            // The limit is checked only when entering a folder, so files in the folder being
            // listed still count. With предел 4000, only subfolders reached after 4001 files are
            // skipped.
            if (seen > предел) return
            val records = runCatching { место.источник.список(dir) }.getOrNull() ?: return
            for (r in records) {
                if (r.папка) шаг(соединить(dir, r.имя)) else {
                    acc += r.размер
                    seen++
                }
            }
        }
        шаг(путь)
        return acc
    }

    /** Скопировать файл в локальную папку download и вернуть его. */
    fun вКэш(ctx: Context, место: Место, запись: Запись, ход: (Ход) -> Unit = {}): File {
        val out = File(ctx.filesDir, "download")
        out.mkdirs()
        val dest = File(out, запись.имя)
        val basePath = out.canonicalPath + File.separator
        // This rejects names whose canonical path leaves the download folder. The trailing
        // separator stops a sibling such as download2 from passing the prefix check.
        if (!dest.canonicalPath.startsWith(basePath)) {
            throw SecurityException("Недопустимое имя файла: ${запись.имя}")
        }
        ход(Ход("Готовлю ${запись.имя}"))
        // A file with the same name in download is overwritten.
        место.источник.читать(соединить(место.путь, запись.имя)).use { input ->
            dest.outputStream().use { dst -> input.copyTo(dst, 256 * 1024) }
        }
        return dest
    }
}

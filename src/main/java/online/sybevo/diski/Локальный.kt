/*
 * Implements the source interface over a folder tree granted through the system picker, resolving
 * each relative path by walking down from the cached root one name at a time. Listing, reading,
 * deleting and renaming resolve the target itself, while writing and folder creation resolve its
 * parent. A missing step or a failed provider call raises an error. Writing reuses an existing
 * file with the same name, or creates one with a MIME type derived from the file name.
 */
package online.sybevo.diski

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * Источник — папка, выбранная через системное окно (SAF).
 * Работает через ContentResolver.
 */
class Локальный(
    private val ctx: Context,
    private val корень: Uri,
    override val имя: String
) : Источник {

    /**
     * The root is resolved on the first lookup and then reused.
     */
    private var cachedRoot: DocumentFile? = null

    val кореньUri: Uri get() = корень

    private fun root(): DocumentFile {
        cachedRoot?.let { return it }
        val doc = DocumentFile.fromTreeUri(ctx, корень)
            ?: error("Система не дала доступ к папке — выбери её заново")
        cachedRoot = doc
        return doc
    }

    /** Найти документ по относительному пути. Null — если такого нет. */
    private fun find(path: String): DocumentFile? {
        var cur: DocumentFile = root()
        // Either slash or backslash separates segments, and empty segments are skipped, so
        // "a//b\c" walks a, b, c; an empty path returns the root itself.
        for (part in path.trim('/', '\\').split('/', '\\').filter { it.isNotEmpty() }) {
            // A file in the middle of the path ends the walk with null rather than an error.
            if (!cur.isDirectory) return null
            cur = cur.findFile(part) ?: return null
        }
        return cur
    }

    /** То же, что find(), но с ошибкой, если документа нет. */
    private fun require(path: String): DocumentFile =
        find(path) ?: error("Не найдено: $path")

    /**
     * Drops trailing separators, then keeps the last segment, so "a\b/c/" becomes "a\b/c", then
     * "b/c", then "c".
     */
    private fun nameFrom(path: String): String =
        path.trimEnd('/', '\\').substringAfterLast('\\').substringAfterLast('/')

    override fun список(путь: String): List<Запись> {
        val dir = require(путь)
        // A nameless entry gets a placeholder name, so it still appears in the listing.
        return dir.listFiles().map { f ->
            Запись(
                имя = f.name ?: "(без имени)",
                папка = f.isDirectory,
                размер = f.length(),
                изменён = f.lastModified()
            )
        }
    }

    @Throws(FileNotFoundException::class)
    override fun читать(путь: String): InputStream {
        val doc = require(путь)
        return ctx.contentResolver.openInputStream(doc.uri)
            ?: error("Не открыть файл: $путь")
    }

    @Throws(IOException::class)
    override fun писать(путь: String, поток: InputStream, размер: Long) {
        val fileName = nameFrom(путь)
        // The parent folder must already exist, because missing intermediate folders are not
        // created.
        val parent = require(родитель(путь))
        // Существующий файл перезаписывается, иначе создаётся новый.
        var doc = parent.findFile(fileName)
        if (doc == null) {
            doc = parent.createFile(mimeПоИмени(fileName), fileName) ?: error("Не создать файл: $fileName")
        }
        // "wt" truncates: the default "w" does not on every provider, and a shorter file would keep the old tail.
        val out = ctx.contentResolver.openOutputStream(doc.uri, "wt") ?: error("Не открыть на запись: $fileName")
        // use closes only the output stream, so the caller keeps ownership of the input stream.
        out.use { o -> поток.copyTo(o, BUFFER) }
    }

    override fun удалить(путь: String) {
        val doc = require(путь)
        if (!doc.delete()) error("Не удалить: $путь")
    }

    override fun папку(путь: String) {
        val parent = require(родитель(путь))
        parent.createDirectory(nameFrom(путь)) ?: error("Не создать папку: $путь")
    }

    override fun переименовать(путь: String, новоеИмя: String) {
        val doc = require(путь)
        if (!doc.renameTo(новоеИмя)) error("Не переименовать: $путь")
    }

    override fun существует(путь: String): Boolean = find(путь) != null

    companion object {
        private const val BUFFER = 256 * 1024
    }
}

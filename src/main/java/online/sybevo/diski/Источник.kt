package online.sybevo.diski

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * Источник резервных копий. Пути — относительные, например "папка/подпапка".
 */
interface Источник {
    /** Стабильный ключ источника. */
    val ключ: String get() = имя

    /** Понятное название источника. */
    val имя: String

    /** Метка для отображения. */
    val метка: String get() = ""

    /** Только чтение — источник не принимает копии. */
    val толькоЧтение: Boolean get() = false

    /** Соединиться с источником. */
    fun войти() {}

    fun выйти() {}

    /** Свободно / всего байт. Null — неизвестно. */
    fun объём(): Pair<Long, Long>? = null

    /** Список записей в папке. */
    fun список(путь: String): List<Запись>

    /** Открыть файл для чтения. */
    @Throws(FileNotFoundException::class)
    fun читать(путь: String): InputStream

    /** Записать файл (перезаписать, если существует). */
    @Throws(IOException::class)
    fun писать(путь: String, поток: InputStream, размер: Long = -1)

    /** Удалить файл или папку. */
    fun удалить(путь: String)

    fun папку(путь: String)

    fun переименовать(путь: String, новоеИмя: String)

    fun существует(путь: String): Boolean
}

package online.sybevo.diski

/**
 * Запись о файле или папке на источнике.
 */
data class Запись(
    val имя: String,
    val папка: Boolean,
    val размер: Long = 0,
    val изменён: Long = 0
) {
    val вид: Вид get() = видПоИмени(имя, папка)
}

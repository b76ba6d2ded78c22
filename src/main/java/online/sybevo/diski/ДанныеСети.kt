package online.sybevo.diski

/**
 * Данные сетевой папки.
 */
data class ДанныеСети(
    val host: String,
    val шара: String,
    val пользователь: String,
    val маршруты: List<String> = emptyList(),
    val метка: String = ""
) {
    /** Адрес папки в формате UNC. */
    val имя: String get() = "\\\\$host\\$шара"
}

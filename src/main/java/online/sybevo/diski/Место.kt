package online.sybevo.diski

/**
 * Положение на диске — источник и путь внутри него.
 */
data class Место(val источник: Источник, val путь: String) {

    val подпись: String
        get() {
            // An empty path shows only the source name, and backslashes are shown as forward
            // slashes.
            if (путь.isEmpty()) return источник.имя
            return "${источник.имя} ${путь.replace('\\', '/')}"
        }

    fun войтиВ(имя: String): Место = copy(путь = соединить(путь, имя))
}

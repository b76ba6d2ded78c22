package online.sybevo.diski

/**
 * Пути внутри источника — относительные, через "/", корень — пустая строка.
 * Обратная косая черта (пути SMB) принимается как тот же разделитель.
 */
fun соединить(путь: String, имя: String): String {
    val начало = путь.trimEnd('/', '\\')
    val конец = имя.trimStart('/', '\\')
    // An empty side gives the other unchanged, so the root "" joined with "a" is "a", not "/a".
    return when {
        начало.isEmpty() -> конец
        конец.isEmpty() -> начало
        else -> "$начало/$конец"
    }
}

/** Папка, в которой лежит путь; у записи в корне — корень "". */
fun родитель(путь: String): String {
    val чистый = путь.trimEnd('/', '\\')
    val i = чистый.lastIndexOfAny(charArrayOf('/', '\\'))
    return if (i < 0) "" else чистый.substring(0, i)
}

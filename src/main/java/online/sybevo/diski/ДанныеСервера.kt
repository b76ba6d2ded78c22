package online.sybevo.diski

/** Сервер: имя, адрес, порт и пользователь. */
data class ДанныеСервера(
    val имя: String,
    val host: String,
    val порт: Int = 22,
    val пользователь: String,
) {
    /** Ключ сервера: «сервер:пользователь@host:порт». */
    val ключ: String get() = "сервер:$пользователь@$host:$порт"
    /**
     * An empty имя falls back to user@host, and the port is left out.
     */
    val подпись: String get() = имя.ifEmpty { "$пользователь@$host" }
    /** пользователь@host:порт */
    val куда: String get() = "$пользователь@$host:$порт"
}

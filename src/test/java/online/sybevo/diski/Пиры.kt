package online.sybevo.diski

import java.io.File

/** Настоящий пир на этой машине, запускаемый скриптом проекта; уже работающий тоже годится. */
open class Пир(private val скриптПира: String) {
    @Volatile private var запущен = false

    /** Запускает пир; что запустили, останавливается в конце прогона. */
    @Synchronized
    fun запустить() {
        if (запущен) return
        if (скрипт(скриптПира, "start") == "started")
            Runtime.getRuntime().addShutdownHook(Thread { скрипт(скриптПира, "stop") })
        запущен = true
    }
}

/** Samba на 127.0.0.1:445 (scripts/samba.sh). */
object Самба : Пир("scripts/samba.sh") {
    const val ПОЛЬЗОВАТЕЛЬ = "phone"
    const val ПАРОЛЬ = "diski-phone"
    val шары = File("target/samba/shares").absoluteFile

    /** Папка шары, пустая для теста. */
    fun шара(имя: String): File = File(шары, имя).apply { listFiles()?.forEach { it.deleteRecursively() } }
}

/** OpenSSH на 127.0.0.1:2222 (scripts/sshd.sh). */
object СерверSsh : Пир("scripts/sshd.sh") {
    val сервер = ДанныеСервера("", "127.0.0.1", 2222, "diski")
    const val ПАРОЛЬ = "diski-ssh"
}

fun скрипт(vararg команда: String): String {
    val процесс = ProcessBuilder("bash", *команда).redirectErrorStream(true).start()
    val вывод = процесс.inputStream.bufferedReader().readText().trim()
    check(процесс.waitFor() == 0) { "${команда.joinToString(" ")}: $вывод" }
    return вывод.lines().last()
}

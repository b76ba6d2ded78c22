package online.sybevo.diski

import java.io.File

/** Настоящие пиры на этой машине, запускаемые скриптами проекта; остановка — в конце прогона. */
object Самба {
    const val ПОЛЬЗОВАТЕЛЬ = "phone"
    const val ПАРОЛЬ = "diski-phone"
    val шары = File("target/samba/shares").absoluteFile

    @Volatile private var запущена = false

    /** Samba на 127.0.0.1:445 (scripts/samba.sh); та, что уже работает, тоже годится. */
    @Synchronized
    fun запустить() {
        if (запущена) return
        if (скрипт("scripts/samba.sh", "start") == "started")
            Runtime.getRuntime().addShutdownHook(Thread { скрипт("scripts/samba.sh", "stop") })
        запущена = true
    }

    /** Папка шары, пустая для теста. */
    fun шара(имя: String): File = File(шары, имя).apply { listFiles()?.forEach { it.deleteRecursively() } }
}

fun скрипт(vararg команда: String): String {
    val процесс = ProcessBuilder("bash", *команда).redirectErrorStream(true).start()
    val вывод = процесс.inputStream.bufferedReader().readText().trim()
    check(процесс.waitFor() == 0) { "${команда.joinToString(" ")}: $вывод" }
    return вывод.lines().last()
}

@file:JvmName("SmbKt")

package online.sybevo.diski

// Префиксы адресов подсетей туннеля
val ПОДСЕТИ_ТУННЕЛЯ = listOf("10.66.66.", "10.8.1.")

fun адресВТуннеле(host: String): Boolean = ПОДСЕТИ_ТУННЕЛЯ.any { host.startsWith(it) }

/**
 * Адрес, который называет код. Настройка diski.host (свойство JVM прогонов и тестов) направляет
 * все такие адреса на одну машину; на телефоне её нет, и адреса остаются как даны.
 */
fun адрес(задан: String): String = System.getProperty("diski.host") ?: задан

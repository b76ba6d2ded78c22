@file:JvmName("SmbKt")

package online.sybevo.diski

// Префиксы адресов подсетей туннеля
val ПОДСЕТИ_ТУННЕЛЯ = listOf("10.66.66.", "10.8.1.")

fun адресВТуннеле(host: String): Boolean = ПОДСЕТИ_ТУННЕЛЯ.any { host.startsWith(it) }

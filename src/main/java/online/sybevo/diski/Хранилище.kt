/*
 * Keeps the app's settings in SharedPreferences. Each list (devices, network shares, protected
 * folders, favourites, servers) is stored as a JSON array string under one key, and the lock flag,
 * PIN digest and passwords are stored as single values. Every writer reads the current array,
 * builds a new one and writes it back with apply(). Stored text that cannot be parsed is read as
 * an empty array, so the next write replaces it. Server passwords and keyed passwords share the
 * "тайнопись:" entries, which are written through Секрет.зашифровать and read through
 * Секрет.расшифровать.
 */
package online.sybevo.diski

import android.content.SharedPreferences
import android.net.Uri
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Хранение настроек приложения в SharedPreferences. */
object Хранилище {

    /** Устройства, добавленные пользователем: имя, адрес и Uri. */
    fun устройства(н: SharedPreferences): List<Triple<String, String, Uri>> =
        runCatching { JSONArray(н.getString("устройства", "[]")) }.getOrDefault(JSONArray())
            .let { массив ->
                (0 until массив.length()).mapNotNull { i ->
                    val о = массив.optJSONObject(i) ?: return@mapNotNull null
                    // optString gives "" for a missing key, so only entries with a blank or absent
                    // "uri" are dropped. A missing name falls back to "Устройство".
                    val адрес = о.optString("uri")
                    if (адрес.isEmpty()) null else Triple(о.optString("имя", "Устройство"), адрес, Uri.parse(адрес))
                }
            }

    /** Добавить выбранное пользователем устройство Android (повтор игнорируется). */
    fun добавитьУстройство(н: SharedPreferences, имя: String, uri: Uri) {
        // If the stored text cannot be parsed, adding starts from an empty array and overwrites
        // the old value with a single-entry array.
        val массив = runCatching { JSONArray(н.getString("устройства", "[]")) }
            .getOrDefault(JSONArray())
        for (i in 0 until массив.length())
            // The duplicate check compares the Uri's string form. A match returns before any
            // write, so the first saved name is kept.
            if (массив.optJSONObject(i)?.optString("uri") == uri.toString()) return
        массив.put(JSONObject().put("имя", имя).put("uri", uri.toString()))
        н.edit().putString("устройства", массив.toString()).apply()
    }

    /** Удалить устройство из списка. */
    fun убратьУстройство(н: SharedPreferences, uri: Uri) {
        val массив = runCatching { JSONArray(н.getString("устройства", "[]")) }
            .getOrDefault(JSONArray())
        val новый = JSONArray()
        // optJSONObject gives null for elements that are not objects, so those are dropped from
        // the rewritten list along with the matching uri.
        for (i in 0 until массив.length()) массив.optJSONObject(i)
            ?.takeIf { it.optString("uri") != uri.toString() }?.let(новый::put)
        н.edit().putString("устройства", новый.toString()).apply()
    }

    /** Сохранённые сетевые узлы с непустыми хостом и шарой. */
    fun сетевые(н: SharedPreferences): List<ДанныеСети> =
        runCatching { JSONArray(н.getString("сеть", "[]")) }.getOrDefault(JSONArray())
            .let { массив -> (0 until массив.length()).mapNotNull { i ->
                val о = массив.optJSONObject(i) ?: return@mapNotNull null
                val хост = о.optString("host")
                val шара = о.optString("шара")
                // A record needs both a host and a share. Routes are stored as one comma-joined
                // string; for example, " a, ,b" is split and trimmed to [a, b].
                if (хост.isEmpty() || шара.isEmpty()) null else ДанныеСети(
                    хост, шара, о.optString("пользователь"),
                    о.optString("маршруты").split(",").map { it.trim() }.filter { it.isNotEmpty() },
                    о.optString("метка")
                )
            } }

    /**
     * Saves by the pair (host, share). Any old record with both values equal is left out and the
     * new one is appended, so saving again moves it to the end and replaces its user, routes and
     * label.
     */
    fun добавитьСеть(н: SharedPreferences, д: ДанныеСети) {
        val массив = runCatching { JSONArray(н.getString("сеть", "[]")) }.getOrDefault(JSONArray())
        val новый = JSONArray()
        for (i in 0 until массив.length()) {
            val о = массив.optJSONObject(i) ?: continue
            if (о.optString("host") != д.host || о.optString("шара") != д.шара) новый.put(о)
        }
        новый.put(JSONObject()
            .put("host", д.host).put("шара", д.шара)
            .put("пользователь", д.пользователь)
            .put("маршруты", д.маршруты.joinToString(","))
            .put("метка", д.метка))
        н.edit().putString("сеть", новый.toString()).apply()
    }

    /** Убрать записи с лишними адресами той же шары, кроме записи с текущим адресом. */
    fun свестиМаршруты(н: SharedPreferences, адрес: String, шара: String, лишние: List<String>) {
        val массив = runCatching { JSONArray(н.getString("сеть", "[]")) }.getOrDefault(JSONArray())
        val новый = JSONArray()
        for (i in 0 until массив.length()) {
            val о = массив.optJSONObject(i) ?: continue
            val хост = о.optString("host")
            if (!(хост in лишние && о.optString("шара") == шара && хост != адрес)) новый.put(о)
        }
        н.edit().putString("сеть", новый.toString()).apply()
    }

    /** Удалить сетевую запись с тем же хостом и шарой. */
    fun убратьСеть(н: SharedPreferences, д: ДанныеСети) {
        // Uses the same (host, share) match as добавитьСеть, but appends nothing afterwards.
        val массив = runCatching { JSONArray(н.getString("сеть", "[]")) }.getOrDefault(JSONArray())
        val новый = JSONArray()
        for (i in 0 until массив.length()) {
            val о = массив.optJSONObject(i) ?: continue
            if (о.optString("host") != д.host || о.optString("шара") != д.шара) новый.put(о)
        }
        н.edit().putString("сеть", новый.toString()).apply()
    }

    /** Прочитать сохранённый пароль; пустая строка, если его нет. */
    fun пароль(н: SharedPreferences, ключ: String): String =
        // Kept like a server's password. A plain "пароль:" entry is one that an earlier version
        // saved; it is read until re-saved.
        if (естьПарольСервера(н, ключ)) парольСервера(н, ключ) else н.getString("пароль:$ключ", "") ?: ""

    /** Включён ли замок входа в приложение (по умолчанию выключен). */
    fun замок(н: SharedPreferences): Boolean = н.getBoolean("замок_входа", false)

    fun сохранитьЗамок(н: SharedPreferences, включён: Boolean) {
        // apply() updates the in-memory value at once, so замок sees the change before it reaches
        // disk.
        н.edit().putBoolean("замок_входа", включён).apply()
    }

    /** Защищённые паролем пары (источник, путь). */
    fun защищённые(н: SharedPreferences): List<Pair<String, String>> =
        runCatching { JSONArray(н.getString("защита", "[]")) }
            .getOrDefault(JSONArray()).let { массив ->
                (0 until массив.length()).mapNotNull { i ->
                    val о = массив.optJSONObject(i) ?: return@mapNotNull null
                    // Missing fields become empty strings, so a bare object still yields the pair
                    // ("", "") instead of being skipped.
                    о.optString("источник") to о.optString("путь")
                }
            }

    /** Защитить папку паролем. */
    fun закрытьПаролем(н: SharedPreferences, источник: String, путь: String) {
        val пары = защищённые(н).toMutableList()
        // Pair equality makes a repeat a no-op, but the whole list is still rewritten. Non-object
        // elements, already skipped by защищённые, disappear from storage.
        if (источник to путь !in пары) пары.add(источник to путь)
        val массив = JSONArray()
        for ((и, п) in пары) массив.put(JSONObject().put("источник", и).put("путь", п))
        н.edit().putString("защита", массив.toString()).apply()
    }

    fun снятьПароль(н: SharedPreferences, источник: String, путь: String) {
        // Removes every equal pair, including any duplicates.
        val пары = защищённые(н).filterNot { it == источник to путь }
        val массив = JSONArray()
        for ((и, п) in пары) массив.put(JSONObject().put("источник", и).put("путь", п))
        н.edit().putString("защита", массив.toString()).apply()
    }

    /** Установлен ли PIN. */
    fun пинЗадан(н: SharedPreferences): Boolean = (н.getString("пин", "") ?: "").isNotEmpty()

    /** Сохранить только дайджест PIN, а не исходный код. */
    fun задатьПин(н: SharedPreferences, пин: String) {
        // If hashing fails, отпечаток returns "" and that is stored, so пинЗадан then reports no
        // PIN.
        н.edit().putString("пин", отпечаток(пин)).apply()
    }

    /** Сравнить введённый код с сохранённым SHA-256-дайджестом. */
    fun пинПодходит(н: SharedPreferences, пин: String): Boolean =
        (н.getString("пин", "") ?: "") == отпечаток(пин)

    private fun отпечаток(строка: String): String = runCatching {
        // The text "diski:" is put before the code, and its UTF-8 bytes are hashed.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("diski:$строка".toByteArray(Charsets.UTF_8))
        // Each byte is written as two lowercase hex digits, so a SHA-256 digest becomes 64
        // characters. Any exception yields "".
        digest.joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    /** Сохранить пароль по ключу, зашифрованным, как пароли серверов. */
    fun сохранитьПароль(н: SharedPreferences, ключ: String, пароль: String) {
        // The encrypted entry is written before the plain "пароль:" entry is removed, so пароль
        // switches to the encrypted copy from then on.
        сохранитьПарольСервера(н, ключ, пароль)
        н.edit().remove("пароль:$ключ").apply()
    }

    /** Избранные папки: пары (источник, путь). */
    fun избранное(н: SharedPreferences): List<Pair<String, String>> =
        runCatching { JSONArray(н.getString("избранное", "[]")) }
            .getOrDefault(JSONArray()).let { массив ->
                (0 until массив.length()).mapNotNull { i ->
                    val о = массив.optJSONObject(i) ?: return@mapNotNull null
                    о.optString("источник") to о.optString("путь")
                }
            }

    /** Добавить папку в избранное (повтор игнорируется). */
    fun вИзбранное(н: SharedPreferences, источник: String, путь: String) {
        val избранное = избранное(н)
        // An exact (source, path) match means nothing is written at all.
        if (избранное.none { it.first == источник && it.second == путь }) {
            val массив = JSONArray()
            for ((и, п) in избранное) массив.put(
                JSONObject().put("источник", и).put("путь", п)
            )
            массив.put(JSONObject().put("источник", источник).put("путь", путь))
            н.edit().putString("избранное", массив.toString()).apply()
        }
    }

    /** Сохранённые серверы. Пароли хранятся отдельно, зашифрованными. */
    fun серверы(н: SharedPreferences): List<ДанныеСервера> =
        runCatching { JSONArray(н.getString("серверы", "[]")) }.getOrDefault(JSONArray())
            .let { массив -> (0 until массив.length()).mapNotNull { i ->
                val о = массив.optJSONObject(i) ?: return@mapNotNull null
                // Records without a host are skipped. The port defaults to 22 when it is absent.
                val хост = о.optString("host").takeIf(String::isNotEmpty) ?: return@mapNotNull null
                ДанныеСервера(о.optString("имя"), хост, о.optInt("порт", 22), о.optString("пользователь"))
            } }

    private fun записатьСерверы(н: SharedPreferences, список: List<ДанныеСервера>) {
        val массив = JSONArray()
        // Only the name, host, port and user go into the array; passwords stay in their own
        // "тайнопись:" entries.
        for (сервер in список) массив.put(JSONObject().put("имя", сервер.имя).put("host", сервер.host)
            .put("порт", сервер.порт).put("пользователь", сервер.пользователь))
        н.edit().putString("серверы", массив.toString()).apply()
    }

    fun добавитьСервер(н: SharedPreferences, д: ДанныеСервера) {
        // Replaces any server with the same ключ. The new entry is appended last.
        val оставить = серверы(н).filterNot { it.ключ == д.ключ }
        записатьСерверы(н, оставить + д)
    }

    fun убратьСервер(н: SharedPreferences, д: ДанныеСервера) {
        записатьСерверы(н, серверы(н).filterNot { it.ключ == д.ключ })
        // Also deletes the password stored under the same ключ, so a server added again starts
        // without a saved password.
        н.edit().remove("тайнопись:${д.ключ}").apply()
    }

    fun сохранитьПарольСервера(н: SharedPreferences, ключ: String, пароль: String) {
        // Uses the same "тайнопись:" prefix as сохранитьПароль, so a server ключ and a password
        // ключ with equal text share one entry.
        н.edit().putString("тайнопись:$ключ", Секрет.зашифровать(пароль)).apply()
    }

    /**
     * A missing entry passes "" to расшифровать. пароль checks естьПарольСервера first for this
     * reason.
     */
    fun парольСервера(н: SharedPreferences, ключ: String): String =
        Секрет.расшифровать(н.getString("тайнопись:$ключ", "") ?: "")

    /**
     * Only tests whether a non-empty string is stored; it does not try to decrypt it.
     */
    fun естьПарольСервера(н: SharedPreferences, ключ: String): Boolean =
        (н.getString("тайнопись:$ключ", "") ?: "").isNotEmpty()
}

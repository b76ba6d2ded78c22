/*
 * Keeps host keys for JSch in a text file with one "host key" line per host, loaded into a map at
 * construction. check accepts an unknown host's Base64-encoded key and saves it, accepts a
 * matching key and reports CHANGED otherwise. add and remove edit the map and rewrite the whole
 * file, while key listing returns nothing.
 */
package online.sybevo.diski

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.io.File

class СвоиКлючи(private val файл: File) : HostKeyRepository {
    /**
     * Maps host to Base64 key text, one key per host; a repeated host in the file keeps the last
     * line.
     */
    private val записи = mutableMapOf<String, String>()

    init { загрузить() }

    private fun загрузить() = runCatching {
        if (!файл.exists()) return@runCatching
        файл.readLines().forEach { строка ->
            val части = строка.split(' ', limit = 2)
            // The split limit keeps everything after the first space as the key; lines with no
            // space or an empty host are skipped.
            if (части.size == 2 && части[0].isNotEmpty()) записи[части[0]] = части[1]
        }
    }

    private fun сохранить() = runCatching {
        // Write errors are swallowed, so the file can fall behind the map.
        файл.writeText(записи.entries.joinToString("\n") { "${it.key} ${it.value}" })
    }

    // Неизвестный хост запоминается при первом подключении.
    override fun check(host: String, key: ByteArray): Int {
        val сейчас = android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP)
        val было = записи[host]
        return when {
            было == null -> { записи[host] = сейчас; сохранить(); HostKeyRepository.OK }
            было == сейчас -> HostKeyRepository.OK
            else -> HostKeyRepository.CHANGED
        }
    }

    override fun add(key: HostKey?, userinfo: UserInfo?) {
        if (key == null) return
        // JSch's HostKey gives the key as Base64 text, the same form check compares against.
        записи[key.host] = key.key
        сохранить()
    }

    override fun remove(host: String?, type: String?) {
        if (host != null) { записи.remove(host); сохранить() }
    }

    /**
     * The key and type are ignored, so the host's single entry is removed whatever the key.
     */
    override fun remove(host: String?, type: String?, key: ByteArray?) = remove(host, type)
    override fun getKnownHostsRepositoryID(): String = файл.absolutePath
    override fun getHostKey(): Array<HostKey> = emptyArray()
    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
}

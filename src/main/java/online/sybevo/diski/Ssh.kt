/*
 * Opens a password-authenticated SSH session and then an interactive shell channel with a PTY,
 * checking the host key against a known_hosts file in the keys folder. A daemon thread passes
 * channel output to the callback until the stream ends or fails. подключить must run first:
 * послать, размер and закрыть use the streams, channel and session it stores, and do nothing when
 * these are null. The volatile живой flag is shared by the reader thread and callers, and
 * подключено reads it.
 */
package online.sybevo.diski

import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties

/** SSH-сессия с интерактивным PTY (xterm-256color). */
class Ssh(private val сервер: ДанныеСервера, private val пароль: String, private val папкаДляКлючей: File) {
    private var сессия: Session? = null
    private var канал: ChannelShell? = null
    private var вход: InputStream? = null
    private var выход: OutputStream? = null
    private var чтец: Thread? = null
    @Volatile private var живой = false

    /** Отпечаток ключа хоста (после подключения). */
    var отпечаток: String = ""
        private set

    /**
     * Подключиться и открыть шелл. [наВывод] зовётся с байтами из канала (из потока чтения).
     */
    fun подключить(колонок: Int, строк: Int, наВывод: (ByteArray, Int) -> Unit) {
        val jsch = JSch()
        // Static JSch setting, so it applies to every JSch instance; it sets the hash used for the
        // fingerprint text stored in отпечаток.
        JSch.setConfig("FingerprintHash", "SHA256")
        val repo = СвоиКлючи(File(папкаДляКлючей, "known_hosts"))
        jsch.hostKeyRepository = repo

        val s = jsch.getSession(сервер.пользователь, сервер.host, сервер.порт)
        s.setPassword(пароль)
        val cfg = Properties()
        // With "yes", JSch refuses the connection unless the repository reports the host key as
        // known, instead of asking to accept it.
        cfg["StrictHostKeyChecking"] = "yes"
        cfg["PreferredAuthentications"] = "password"
        s.setConfig(cfg)
        // Times out after 15000 ms and throws on failure, so сессия stays unset.
        s.connect(15000)
        сессия = s
        // A failure while reading the fingerprint leaves it empty instead of aborting the
        // connection.
        отпечаток = runCatching {
            s.hostKey?.let { "${it.getType()} ${it.getFingerPrint(jsch)}" } ?: ""
        }.getOrDefault("")

        val ch = s.openChannel("shell") as ChannelShell
        ch.setPtyType("xterm-256color")
        ch.setPtySize(колонок, строк, 0, 0)
        ch.connect(10000)
        вход = ch.inputStream
        выход = ch.outputStream
        канал = ch
        живой = true

        чтец = Thread {
            val буфер = ByteArray(8192)
            try {
                while (живой) {
                    // A null stream counts as end of stream.
                    val n = вход?.read(буфер) ?: -1
                    if (n < 0) break
                    // Copied because буфер is reused by the next read, so the callback gets its
                    // own array of exactly n bytes.
                    if (n > 0) наВывод(буфер.copyOf(n), n)
                }
            } catch (_: Exception) {
                // канал закрыт
            } finally {
                // Reached on end of stream or error, so подключено turns false when the remote
                // side closes.
                живой = false
            }
        }.apply { isDaemon = true; start() }
    }

    val подключено: Boolean get() = живой

    fun послать(данные: ByteArray) {
        runCatching { выход?.write(данные); выход?.flush() }
    }

    fun размер(колонок: Int, строк: Int) {
        runCatching { канал?.setPtySize(колонок, строк, 0, 0) }
    }

    fun закрыть() {
        // Cleared first so the reader loop stops instead of treating the disconnect as new data.
        живой = false
        runCatching { канал?.disconnect() }
        runCatching { сессия?.disconnect() }
        канал = null
        сессия = null
    }
}

package online.sybevo.diski

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileRenameInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.util.EnumSet
import java.util.concurrent.TimeUnit

// Одно SMB-подключение; повторно используется для того же host|шара|пользователь.
object Smb {
    private var client: SMBClient? = null
    private var connection: Connection? = null
    private var session: Session? = null
    private var share: DiskShare? = null
    private var ключ: String? = null
    // host|user|password of the open session
    private var данныеВхода: String? = null

    @Synchronized
    fun войти(host: String, имяШары: String, пользователь: String, пароль: String): DiskShare {
        val key = "$host|$имяШары|$пользователь"
        val вход = "$host|$пользователь|$пароль"
        // The password is not part of the key, so a repeated call for the same host, share and
        // user returns the open share unchanged.
        if (key == ключ && share != null) return share!!

        // With a session open to the same host for the same user and password, the other share is
        // opened in it and the earlier one stays open, so streams opened on it go on working.
        // Otherwise everything is closed first and the login starts afresh.
        val открытая = session
        if (открытая != null && данныеВхода == вход) {
            share = открытая.connectShare(имяШары) as DiskShare
            ключ = key
            return share!!
        }
        закрыть()

        val config = SmbConfig.builder()
            .withTimeout(20, TimeUnit.SECONDS)
            .build()

        val smbClient = SMBClient(config)
        client = smbClient

        // Сначала обычный путь, при ошибке — через домашнюю сеть (СЕТЬ_ДОМА), если она найдена.
        val conn = try {
            smbClient.connect(host)
        } catch (e: Exception) {
            // With no home network found, the original connect error is rethrown.
            val net = СЕТЬ_ДОМА ?: throw e
            // This client routes sockets through that network and has no 20-second timeout, so
            // library defaults apply.
            val homeClient = SMBClient(SmbConfig.builder().withSocketFactory(net.socketFactory).build())
            try {
                homeClient.connect(host).also { client = homeClient }
            } catch (e2: Exception) {
                // One message carries both failures, so neither cause is lost.
                throw IllegalStateException("обычный путь: ${e.message} | через домашнюю сеть: ${e2.message}")
            }
        }

        // Kept before the login, so a failed login leaves them for закрыть(), which the next войти runs.
        connection = conn
        val auth = AuthenticationContext(пользователь, пароль.toCharArray(), null)
        val sess = conn.authenticate(auth)
        val sh = sess.connectShare(имяШары) as DiskShare

        session = sess
        share = sh
        ключ = key
        данныеВхода = вход
        return sh
    }

    @Synchronized
    fun список(путь: String): List<Запись> {
        // Every call except существует throws here until войти has succeeded.
        val sh = share ?: throw IllegalStateException("нет подключения")
        return sh.list(путь).mapNotNull { info ->
            val name = info.fileName ?: return@mapNotNull null
            if (name == "." || name == "..") return@mapNotNull null
            // A directory is detected by its attribute bit, not by the name.
            val isDir = (info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
            // ошибка чтения времени изменения не роняет список
            val mtime = try { info.lastWriteTime.toEpochMillis() } catch (_: Throwable) { 0L }
            Запись(
                name,
                isDir,
                if (isDir) 0L else info.endOfFile,
                mtime
            )
        }
    }

    // Открывает удалённый файл на чтение и отдаёт поток без загрузки в память/на диск.
    // Вызывающий должен закрыть результат — тогда закроется и SMB-файл.
    @Synchronized
    fun потокЧтения(путь: String): java.io.InputStream {
        val sh = share ?: throw IllegalStateException("нет подключения")
        val file = sh.openFile(
            путь,
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null
        )
        val input = file.inputStream
        return object : java.io.FilterInputStream(input) {
            override fun close() {
                // Each close is tried separately, so the SMB file is closed even if the stream
                // fails to close.
                try { super.close() } catch (_: Throwable) {}
                try { file.close() } catch (_: Throwable) {}
            }
        }
    }

    @Synchronized
    fun скачать(удалённый: String, куда: java.io.File) {
        куда.outputStream().use { скачатьВ(удалённый, it) }
    }

    // поток с SMB-диска в переданный выходной поток
    @Synchronized
    fun скачатьВ(удалённый: String, выход: java.io.OutputStream) {
        // The copy uses a 128 * 1024 = 131072 byte buffer; выход stays open for the caller.
        потокЧтения(удалённый).use { input -> input.copyTo(выход, 128 * 1024) }
    }

    @Synchronized
    fun закачать(откуда: java.io.File, удалённый: String) {
        откуда.inputStream().use { закачатьИз(it, удалённый) }
    }

    @Synchronized
    fun закачатьИз(вход: java.io.InputStream, удалённый: String) {
        val sh = share ?: throw IllegalStateException("нет подключения")
        // FILE_OVERWRITE_IF creates the file or truncates an existing one.
        sh.openFile(
            удалённый,
            EnumSet.of(AccessMask.GENERIC_WRITE),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OVERWRITE_IF,
            null
        ).use { file ->
            file.outputStream.use { out ->
                вход.copyTo(out, 128 * 1024)
            }
        }
    }

    // общий объём диска и свободное место
    @Synchronized
    fun объём(): Pair<Long, Long> {
        val sh = share ?: throw IllegalStateException("нет подключения")
        val info = sh.getShareInformation()
        return info.totalSpace to info.freeSpace
    }

    @Synchronized
    fun удалить(путь: String) {
        val sh = share ?: throw IllegalStateException("нет подключения")
        // Folders are removed recursively with their contents.
        if (sh.folderExists(путь)) sh.rmdir(путь, true) else sh.rm(путь)
    }

    @Synchronized
    fun папку(путь: String) {
        val sh = share ?: throw IllegalStateException("нет подключения")
        sh.mkdir(путь)
    }

    @Synchronized
    fun переименовать(путь: String, новоеИмя: String) {
        val sh = share ?: throw IllegalStateException("нет подключения")
        // The false flag means an existing target is not replaced.
        sh.setFileInformation(путь, FileRenameInformation(false, 0L, новоеИмя))
    }

    @Synchronized
    fun существует(путь: String): Boolean {
        // Without a connection this returns false instead of throwing.
        val sh = share ?: return false
        return sh.fileExists(путь) || sh.folderExists(путь)
    }

    @Synchronized
    fun закрыть() {
        // Closing goes from share to client, and a failure in one step does not stop the later
        // ones.
        try { share?.close() } catch (_: Throwable) {}
        try { session?.close() } catch (_: Throwable) {}
        try { connection?.close() } catch (_: Throwable) {}
        try { client?.close() } catch (_: Throwable) {}
        share = null
        session = null
        connection = null
        client = null
        ключ = null
        данныеВхода = null
    }
}

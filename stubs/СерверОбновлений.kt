// Stand-in for the update server that Updater.MANIFEST_URL names (https://updates.example/...),
// which does not exist here: an HTTPS server on 127.0.0.1:443 serving the files of a folder
// (manifest.json, the APKs) under their paths. Its key for updates.example comes from
// build/updates.sh; the test JVM trusts it and finds updates.example at 127.0.0.1 through the
// trust store and hosts file that the pom names, so the app asks for the same URL as on a phone.
package online.sybevo.diski.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class СерверОбновлений(private val корень: File) : AutoCloseable {
    private val сервер: HttpsServer

    init {
        val пароль = "diskidiski".toCharArray()
        val ключи = KeyStore.getInstance("PKCS12").apply { File("target/updates/server.p12").inputStream().use { load(it, пароль) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ключи, пароль) }.keyManagers, null, null)
        }
        сервер = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        сервер.httpsConfigurator = HttpsConfigurator(tls)
        сервер.createContext("/") { обмен ->
            val файл = File(корень, обмен.requestURI.path).canonicalFile
            val есть = файл.isFile && файл.path.startsWith(корень.canonicalPath + File.separator)
            обмен.sendResponseHeaders(if (есть) 200 else 404, if (есть) файл.length() else -1)
            if (есть) обмен.responseBody.use { вывод -> файл.inputStream().use { it.copyTo(вывод) } }
            обмен.close()
        }
        сервер.start()
    }

    override fun close() = сервер.stop(0)
}

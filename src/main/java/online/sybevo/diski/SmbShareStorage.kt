package online.sybevo.diski

import java.io.InputStream
import java.net.InetSocketAddress

class Сеть(
    val host: String,
    val шара: String,
    val пользователь: String,
    private val пароль: String,
    val маршруты: List<String> = emptyList(),
    override val метка: String = "",
) : Источник {

    override val имя: String get() = "\\\\$host\\$шара"
    override val ключ: String get() = "сеть:$host|$шара|$пользователь"

    @Volatile var рабочий: String = host
        private set
    @Volatile private var проверен: Long = 0L

    /** Адреса, по которым пробуем достучаться до этого NAS (основной + маршруты + запасные).
     *  Берём первый, где открыт SMB (порт 445). Результат кэшируем на минуту.
     *  Запасные — адреса нашего ПК: их пробуют только его диски, вход на чужой узел туда не уходит. */
    private fun выбратьАдрес(): String {
        // Кэш: если уже нашли рабочий, с тех пор не прошла минута и он отвечает — берём его.
        if (проверен != 0L && System.currentTimeMillis() - проверен < 60_000 &&
            портЖивой(рабочий, 3000)) {
            проверен = System.currentTimeMillis(); return рабочий
        }
        for (к in (listOf(host) + маршруты + if (host == НАШ_ПК) ЗАПАСНЫЕ_АДРЕСА else emptyList()).distinct()) {
            if (портЖивой(к)) { рабочий = к; проверен = System.currentTimeMillis(); return к }
        }
        рабочий = host; проверен = System.currentTimeMillis(); return host
    }

    private fun портЖивой(адрес: String, предел: Int = 5000): Boolean =
        runCatching {
            java.net.Socket().use { it.connect(InetSocketAddress(адрес, 445), предел) }
            true
        }.getOrDefault(false)

    override fun войти() { Smb.войти(выбратьАдрес(), шара, пользователь, пароль) }
    // Smb держит одну шару: вход и действие идут под его замком, чтобы другой поток не сменил шару между ними.
    private inline fun <T> наШаре(действие: () -> T): T = synchronized(Smb) { войти(); действие() }
    override fun объём(): Pair<Long, Long>? = runCatching { наШаре { Smb.объём() } }.getOrNull()
    override fun выйти() = Smb.закрыть()

    override fun список(путь: String): List<Запись> = наШаре { Smb.список(путь) }

    override fun читать(путь: String): InputStream = наШаре { Smb.потокЧтения(путь) }
    // Запись идёт потоком; размер не используется.
    override fun писать(путь: String, поток: InputStream, размер: Long) {
        наШаре { Smb.закачатьИз(поток, путь) }
    }
    override fun удалить(путь: String) = наШаре { Smb.удалить(путь) }
    override fun папку(путь: String) = наШаре { Smb.папку(путь) }
    override fun переименовать(путь: String, новоеИмя: String) = наШаре { Smb.переименовать(путь, новоеИмя) }
    override fun существует(путь: String): Boolean = наШаре { Smb.существует(путь) }

    companion object {
        // Запасные адреса нашего ПК, которые пробуются после основного и маршрутов.
        val ЗАПАСНЫЕ_АДРЕСА = listOf(адрес("10.66.66.5"), адрес("10.8.1.20"))
    }
}

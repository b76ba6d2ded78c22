/*
 * Checks network disk entries in the "diski" preferences, the default set and address selection
 * through a live Samba on 127.0.0.1. The first test covers adding, replacing, merging routes and
 * filling defaults; the second covers the address that Сеть settles on and the session reuse in
 * Smb.
 */
package online.sybevo.diski

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** Правила сетевых дисков: записи в настройках, набор по умолчанию, выбор адреса, одно подключение. */
@RunWith(AndroidJUnit4::class)
class СетьTest {
    private val н = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("diski", Context.MODE_PRIVATE)

    @Test
    fun networkEntriesDefaultsAndRoutes() {
        // The third add has the same host and share as the first but another user. It replaces the
        // first entry, which moves to the end.
        Хранилище.добавитьСеть(н, ДанныеСети("a", "C$", "u"))
        Хранилище.добавитьСеть(н, ДанныеСети("b", "C$", "u"))
        Хранилище.добавитьСеть(н, ДанныеСети("a", "C$", "v", listOf("r1", "r2"), "метка"))
        assertEquals(listOf(ДанныеСети("b", "C$", "u"), ДанныеСети("a", "C$", "v", listOf("r1", "r2"), "метка")), Хранилище.сетевые(н))

        listOf("r1", "r2").forEach { Хранилище.добавитьСеть(н, ДанныеСети(it, "C$", "u")) }
        Хранилище.добавитьСеть(н, ДанныеСети("r2", "D$", "u"))
        // For r1 and C$, the routes r1 and r2 are merged: the separate r2 C$ entry is dropped,
        // while r2 D$ stays because its share differs.
        Хранилище.свестиМаршруты(н, "r1", "C$", listOf("r1", "r2"))
        assertEquals(listOf("b" to "C$", "a" to "C$", "r1" to "C$", "r2" to "D$"), Хранилище.сетевые(н).map { it.host to it.шара })

        н.edit().clear().commit()
        // Filling twice still gives the same four shares.
        repeat(2) { заполнитьПоУмолчанию(н) }
        val маршруты = listOf(адрес("10.66.66.5"), адрес("10.8.1.20"))
        assertEquals(listOf("C$", "D$", "E$", "F$").map { ДанныеСети(НАШ_ПК, it, "phone", маршруты, "Мой компьютер") }, Хранилище.сетевые(н))
        assertEquals(4, н.getInt("наборы", 0))
    }

    @Test
    fun theFirstLiveAddressIsTakenAndOneConnectionServesAHostShareAndUser() {
        Самба.запустить()
        val пароль = Самба.ПАРОЛЬ
        // Samba listens on 127.0.0.1 only: 127.0.0.2 and 127.0.0.3 are this machine with port 445 closed.
        val поМаршруту = Сеть("127.0.0.2", "diski", "phone", пароль, listOf("127.0.0.1"))
        поМаршруту.список("")
        // рабочий becomes the first address that answered, here the route.
        assertEquals("127.0.0.1", поМаршруту.рабочий)
        // The fixed fallback addresses (this machine here) belong to НАШ_ПК, not to another host.
        val другой = Сеть("127.0.0.2", "diski", "phone", пароль, listOf("127.0.0.3"))
        assertThrows(Exception::class.java) { другой.список("") }
        // When nothing answers, рабочий stays at the entry's own host.
        assertEquals("127.0.0.2", другой.рабочий)

        val первое = Smb.войти("127.0.0.1", "diski", "phone", пароль)
        // The same host, share and user return the same session, while another share gets a new
        // one.
        assertSame(первое, Smb.войти("127.0.0.1", "diski", "phone", пароль))
        assertNotSame(первое, Smb.войти("127.0.0.1", "C$", "phone", пароль))
        Smb.закрыть()
    }
}

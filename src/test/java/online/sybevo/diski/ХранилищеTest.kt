/*
 * Checks what Хранилище keeps in the "diski" preferences. The PIN is kept only as a digest and a
 * disk password only in encrypted form. Protected pairs, favourites and devices are each stored
 * once. Each test first starts the process through Хост.
 */
package online.sybevo.diski

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import online.sybevo.diski.stubs.Хост
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ХранилищеTest {
    private val н = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("diski", Context.MODE_PRIVATE)

    // The phone's key store, which encrypts the disks' passwords.
    @Before fun процесс() = Хост.запуститьПроцесс()

    @Test
    fun thePinIsKeptAsADigestAndADiskPasswordEncrypted() {
        assertFalse(Хранилище.пинЗадан(н))
        Хранилище.задатьПин(н, "1234")
        val сохранено = н.getString("пин", "")!!
        // Sixty-four hex characters: the PIN itself is not stored.
        assertTrue(сохранено.matches(Regex("[0-9a-f]{64}")))
        assertTrue(Хранилище.пинЗадан(н))
        assertTrue(Хранилище.пинПодходит(н, "1234"))
        assertFalse(Хранилище.пинПодходит(н, "1235"))
        // Passing the stored digest as the PIN fails, so the input is hashed before it is
        // compared.
        assertFalse(Хранилище.пинПодходит(н, сохранено))

        Хранилище.сохранитьПароль(н, "сеть:a|C$|u", "пароль диска")
        assertEquals("пароль диска", Хранилище.пароль(н, "сеть:a|C$|u"))
        // No stored value contains the plain password.
        assertTrue(н.all.values.none { "пароль диска" in it.toString() })
    }

    @Test
    fun protectedPairsFavouritesAndDevicesAreKeptOnce() {
        // Protecting the same pair twice stores it once; the same key with another folder becomes
        // a separate pair.
        repeat(2) { Хранилище.закрытьПаролем(н, "сеть:a|C$|u", "") }
        Хранилище.закрытьПаролем(н, "сеть:a|C$|u", "папка")
        assertEquals(listOf("сеть:a|C$|u" to "", "сеть:a|C$|u" to "папка"), Хранилище.защищённые(н))
        Хранилище.снятьПароль(н, "сеть:a|C$|u", "")
        assertEquals(listOf("сеть:a|C$|u" to "папка"), Хранилище.защищённые(н))

        repeat(2) { Хранилище.вИзбранное(н, "\\\\a\\C$", "x/y") }
        assertEquals(listOf("\\\\a\\C$" to "x/y"), Хранилище.избранное(н))

        val uri = Uri.parse("content://provider/tree/primary%3ADocuments")
        Хранилище.добавитьУстройство(н, "Папка Documents", uri)
        // Adding the same URI again keeps the first name; the stored entry is a Triple of name,
        // URI string and URI.
        Хранилище.добавитьУстройство(н, "Другое имя", uri)
        assertEquals(listOf(Triple("Папка Documents", uri.toString(), uri)), Хранилище.устройства(н))
        Хранилище.убратьУстройство(н, uri)
        assertTrue(Хранилище.устройства(н).isEmpty())
    }
}

/*
 * Tests of the places screen, the app lock, disk passwords and favourites, run under Robolectric.
 * The lock test makes the keyguard secure through its shadow and answers the credential request by
 * hand. Restarts go through Хост.снова(), so settings made in one launch are checked in the next.
 */
package online.sybevo.diski

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import online.sybevo.diski.stubs.Хост
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlacesTest {
    @get:Rule val compose = правилоЭкрана()

    @After fun завершить() = Хост.завершить()
    /**
     * The string is two backslashes, НАШ_ПК, a backslash and C$; a $ with no name after it stays
     * literal in Kotlin.
     */
    private val диск = "\\\\$НАШ_ПК\\C$"

    @Test
    fun appLockShowsTheLockScreenOnTheNextStartUntilTheSystemConfirms() {
        Хост.запуститьПриложение().use {
            // onNode needs exactly one toggleable node, so the lock switch must be the only one on
            // the screen.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Вход по отпечатку или паролю включён").assertExists()
        }
        val замок = ApplicationProvider.getApplicationContext<Context>().getSystemService(KeyguardManager::class.java)
        // This is set after the first launch has closed, so the restarted app sees a secure
        // device.
        shadowOf(замок).setIsDeviceSecure(true)
        val сценарий = Хост.снова()
        // The request is cancelled first, then confirmed. The second pass asserts the lock text
        // again, so a cancelled request keeps the lock screen up, and RESULT_OK then leads on to
        // "Места".
        for (итог in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            compose.onNodeWithText("Вход по отпечатку или паролю телефона").assertExists()
            compose.onNodeWithText("Открыть").performClick()
            сценарий.onActivity { экран ->
                val просьба = shadowOf(экран).nextStartedActivityForResult
                assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", просьба.intent.action)
                shadowOf(экран).receiveResult(просьба.intent, итог, null)
            }
        }
        compose.onNodeWithText("Места").assertExists()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Вход по отпечатку выключен").assertExists()
        сценарий.close()
        Хост.снова()
        compose.onNodeWithText("Места").assertExists()
    }

    @Test
    fun withoutASecureKeyguardTheLockOpensAtOnce() {
        Хост.запуститьПриложение().use { compose.onNode(isToggleable()).performClick() }
        Хост.снова()
        // The shadow keyguard is not made secure here, so "Открыть" leads to "Места" without any
        // credential request being answered.
        compose.onNodeWithText("Открыть").performClick()
        compose.onNodeWithText("Места").assertExists()
    }

    @Test
    fun aProtectedDiskAsksForThePasswordThatItsFirstUseSet() {
        Хост.запуститьПриложение()
        compose.действие(диск, "Закрыть диск паролем")
        compose.onNodeWithText("Задай пароль (минимум 4 знака)").assertExists()
        compose.ввести("123")
        compose.onNodeWithText("Пароль короткий — минимум 4 знака").assertExists()
        // The password is accepted with its spaces, and the removal later succeeds with plain
        // 1234, so the spaces do not count.
        compose.ввести(" 1234 ")
        compose.onNodeWithText("Диск закрыт паролем").assertExists()

        compose.onNodeWithText("Мой компьютер 🔒").performClick()
        compose.onNodeWithText("Пароль на $диск").assertExists()
        compose.ввести("0000")
        compose.onNodeWithText("Пароль не подошёл").assertExists()
        compose.ввести("1234")
        compose.onNodeWithContentDescription("К местам").performClick()

        compose.действие(диск, "Снять пароль с диска")
        compose.ввести("0000")
        compose.onNodeWithText("Мой компьютер 🔒").assertExists()
        compose.ввести("1234")
        compose.onNodeWithText("Пароль с диска снят").assertExists()
        compose.onNodeWithText("Мой компьютер 🔒").assertDoesNotExist()
    }

    @Test
    fun aFavouriteOpensItsPlaceAndCanBeRemoved() {
        Хост.запуститьПриложение()
        compose.onNodeWithText("\\\\$НАШ_ПК\\D$ · phone").performClick()
        compose.onNodeWithContentDescription("В избранное").performClick()
        compose.onNodeWithContentDescription("К местам").performClick()
        // onNodeWithText matches the whole text, trailing space included, unless substring is set.
        val избранное = "★ \\\\$НАШ_ПК\\D$ "
        compose.onNodeWithText(избранное).performScrollTo().performClick()
        compose.onNodeWithText("\\\\$НАШ_ПК\\D$").assertExists()
        compose.onNodeWithContentDescription("К местам").performClick()
        // onNodeWithContentDescription needs exactly one match, so this favourite's delete button
        // must be the only one on the screen.
        compose.onNodeWithContentDescription("Удалить").performScrollTo().performClick()
        compose.onNodeWithText(избранное).assertDoesNotExist()
    }
}

/*
 * Checks that a plain start shows the places screen with the four default shares of this PC and
 * the SSH and network sections.
 */
package online.sybevo.diski

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import online.sybevo.diski.stubs.Хост
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = правилоЭкрана()

    @After fun завершить() = Хост.завершить()

    @Test
    fun startsOnThePlacesScreenWithTheDefaultDisks() {
        Хост.запуститьПриложение()
        compose.onAllNodesWithText("Мой компьютер").assertCountEquals(4)
        // Each expected text is two backslashes, НАШ_ПК, one backslash, the share and " · phone",
        // for example the C$ row with НАШ_ПК substituted.
        for (шара in listOf("C$", "D$", "E$", "F$")) compose.onNodeWithText("\\\\$НАШ_ПК\\$шара · phone").assertExists()
        compose.onNodeWithText("Серверы SSH").assertExists()
        compose.onNodeWithText("сетей ", substring = true).assertExists()
    }
}

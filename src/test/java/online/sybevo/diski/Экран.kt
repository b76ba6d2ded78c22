package online.sybevo.diski

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement

/** Вводит текст в открытое окно ввода и нажимает «Готово». */
fun ComposeTestRule.ввести(текст: String) {
    onNode(hasSetTextAction()).performTextReplacement(текст)
    onNodeWithText("Готово").performClick()
}

/** Пункт меню действий источника на экране мест. */
fun ComposeTestRule.действие(источник: String, пункт: String) {
    onNodeWithContentDescription("Действия: $источник").performClick()
    onNodeWithText(пункт).performClick()
}

package online.sybevo.diski

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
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

/** Дерево папок телефона для прогона: Diski/{документы/{отчёт.txt, план.txt, глубже/Найди-Меня.txt}, фото.png, большой.bin, .скрытый}. */
fun папкаТелефона(корень: java.io.File): java.io.File {
    val diski = java.io.File(корень, "Diski")
    java.io.File(diski, "документы/глубже").mkdirs()
    java.io.File(diski, "документы/отчёт.txt").writeText("отчёт за год\n".repeat(10))
    java.io.File(diski, "документы/план.txt").writeText("план")
    java.io.File(diski, "документы/глубже/Найди-Меня.txt").writeText("здесь")
    java.io.File(diski, "фото.png").writeBytes(ByteArray(300) { it.toByte() })
    java.io.File(diski, "большой.bin").writeBytes(ByteArray(5000))
    java.io.File(diski, ".скрытый").writeText("тайна")
    return diski
}

/** Ждёт (работа идёт на IO-потоках), пока на экране не окажется [сколько] узлов с текстом. */
fun ComposeTestRule.ждать(текст: String, сколько: Int = 1, substring: Boolean = false) {
    try {
        waitUntil(15_000) { onAllNodesWithText(текст, substring).fetchSemanticsNodes().size >= сколько }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        val есть = onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { т -> т.text } }
        throw AssertionError("нет «$текст» ×$сколько; на экране: $есть", e)
    }
}

/** Кнопка панели инструментов (она прокручивается вбок) по её описанию. */
fun ComposeTestRule.кнопка(описание: String) {
    onNodeWithContentDescription(описание).performScrollTo().performClick()
}

/** Поле ввода по его подписи. */
fun ComposeTestRule.поле(подпись: String, текст: String) {
    onNode(hasSetTextAction() and androidx.compose.ui.test.hasText(подпись)).performTextReplacement(текст)
}

/** Ждёт условия, давая приложению работать (главный поток и Compose). */
fun ComposeTestRule.ждать(условие: () -> Boolean) = waitUntil(15_000) { waitForIdle(); условие() }

/**
 * Правило теста экрана. Правило Compose 1.7.6 продолжает корутины экранов там, где кончилась их
 * работа, то есть на IO-потоке, и оттуда же рассылает изменения состояния; Recomposer теряет
 * изменение, пришедшее, пока главный поток компонует, и экран остаётся прежним. Здесь корутины, как
 * на телефоне, продолжаются на главном потоке, а задержки по-прежнему идут по часам теста. Диспетчер
 * параметром правила не передать: в 1.7.6 он встаёт рядом с перехватчиком правила, и тогда
 * withContext(Dispatchers.IO) выполняется на главном потоке.
 */
fun правилоЭкрана(): ComposeTestRule = androidx.compose.ui.test.junit4.createEmptyComposeRule().also { правило ->
    fun поле(в: Any, имя: String): java.lang.reflect.Field = generateSequence<Class<*>>(в.javaClass) { it.superclass }
        .firstNotNullOf { к -> к.declaredFields.firstOrNull { it.name == имя } }.apply { isAccessible = true }
    val среда = поле(правило, "environment").get(правило)
    val часы = поле(среда, "frameClock").get(среда)
    val перехватчик = поле(часы, "frameDeferringInterceptor").get(часы)
    поле(перехватчик, "parentDispatcher").set(перехватчик, kotlinx.coroutines.Dispatchers.Main)
}

/**
 * Долгое нажатие. Срок долгого нажатия Compose отсчитывает двумя задержками подряд, и каждая истекает,
 * когда часы теста идут вперёд после того, как главный поток отработал предыдущую: часы двигаются
 * дважды, пока палец прижат.
 */
fun SemanticsNodeInteraction.долгоНажать() {
    performTouchInput { down(center) }
    performTouchInput { move(delayMillis = 600) }
    performTouchInput { move(delayMillis = 600) }
    performTouchInput { up() }
}

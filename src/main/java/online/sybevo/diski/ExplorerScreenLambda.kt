package online.sybevo.diski

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Повторный вызов [panelScreen24] с захваченными аргументами при перекомпоновке. */
internal class ExplorerScreenLambda(
    private val panel: Панель,
    private val otherPanel: Панель,
    private val items: List<Источник>,
    private val header: (Место, Запись) -> Unit,
    private val count: Int,
    private val title: String,
    private val weight: Float?,
    private val onBack: () -> Unit,
    private val onOpenFolder: (Место) -> Unit,
    private val onOpenFile: (String) -> Unit,
    private val active: Boolean,
    private val onActivate: () -> Unit,
    private val content: (String, String) -> Boolean,
    private val footer: (String, String) -> Boolean,
    private val extra: ((String, () -> Unit) -> Unit)?,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call repeats the original call with the captured values; only the Composer and the
     * flags in p2 come from the caller.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments are passed by position in panelScreen24's order, so swapping two of the same
        // type, such as content and footer, would still compile.
        panelScreen24(panel, otherPanel, items, header, count, title, weight, onBack, onOpenFolder, onOpenFile, active, onActivate, content, footer, extra, `$changed`, `$changed1`, `$default`, p1, p2)
    }
}

package online.sybevo.diski

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Повторный вызов [explorerScreen] с захваченными аргументами при перекомпоновке. */
internal class ExplorerScreenLambda(
    private val panelA: Панель,
    private val panelB: Панель,
    private val sources: List<Источник>,
    private val openFile: (Место, Запись) -> Unit,
    private val version: Int,
    private val status: String,
    private val progress: Float?,
    private val toPlaces: () -> Unit,
    private val addToFavourites: (Место) -> Unit,
    private val showMessage: (String) -> Unit,
    private val panelALocked: Boolean,
    private val protectPanelA: () -> Unit,
    private val isLocked: (String, String) -> Boolean,
    private val isUnlocked: (String, String) -> Boolean,
    private val askPin: ((String, () -> Unit) -> Unit)?,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call repeats the original call with the captured values; only the Composer and the
     * change flags come from the caller.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Arguments are passed by position in explorerScreen's order, so swapping two of the same
        // type, such as isLocked and isUnlocked, would still compile.
        explorerScreen(panelA, panelB, sources, openFile, version, status, progress, toPlaces, addToFavourites, showMessage, panelALocked, protectPanelA, isLocked, isUnlocked, askPin, `$changed`, `$changed1`, `$default`, composer, changed)
    }
}

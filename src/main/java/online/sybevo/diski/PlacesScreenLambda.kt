package online.sybevo.diski

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Повторный вызов [panelScreen47] с захваченными аргументами при перекомпоновке. */
internal class PlacesScreenLambda(
    private val entries: List<Источник>,
    private val selection: List<Pair<String, String>>,
    private val path: String,
    private val header: (Источник, String) -> Unit,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelect: (Источник) -> Unit,
    private val onOpen: (Источник) -> Unit,
    private val onDelete: (Источник) -> Unit,
    private val onRename: (Pair<String, String>) -> Unit,
    private val armed: Boolean,
    private val onPick: (Boolean) -> Unit,
    private val tabs: List<Pair<String, String>>,
    private val onTab: (Источник) -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call repeats the original call with the captured values; only the Composer and the
     * flags in p2 come from the caller.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments are passed by position, and onSelect, onOpen, onDelete and onTab share one
        // type, so a swap among them would still compile.
        panelScreen47(entries, selection, path, header, onBack, onRefresh, onSelect, onOpen, onDelete, onRename, armed, onPick, tabs, onTab, `$changed`, `$changed1`, `$default`, p1, p2)
    }
}

/*
 * Draws one row of a panel's lazy file list, with a highlight for selected entries and long-click
 * and click handlers. The class keeps the items, the panel, three callbacks and the active flag,
 * and builds the composable `row` from them. Its `invoke` passes the item scope, index, Composer
 * and change flags on to `row`, so each call draws the entry at that index.
 */
package online.sybevo.diski

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Строка списка файлов панели: значок, имя, размер и дата изменения. */
internal class FileRowItemLambda(
    private val items: List<Запись>,
    private val panel: Панель,
    private val onActivate: () -> Unit,
    private val onOpenFolder: (String) -> Unit,
    private val onOpenFile: (String) -> Unit,
    private val active: Boolean,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The index must lie within `items`. Selection is checked by name in `panel.выделено`, so
     * entries that share a name are highlighted together.
     */
    private val row: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val e = items[index]
        val selected: Boolean = panel.выделено.contains(e.имя)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                .combinedClickable(
                    onLongClick = remember(onActivate, panel, selected, e) {
                        // Keying `remember` on these four values builds a new handler when the
                        // selection or the entry changes. Without the keys the handler would keep
                        // the `selected` value from its first composition.
                        RowActivateLambda(onActivate, panel, selected, e)
                    },
                    onClick = remember(onActivate, panel, selected, e, onOpenFolder, onOpenFile) {
                        // The keys are the same as for the long click, plus both open callbacks,
                        // so replacing either callback also builds a new handler.
                        RowOpenLambda(onActivate, panel, selected, e, onOpenFolder, onOpenFile)
                    },
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tint follows whether the panel is active, not whether this row is selected.
            Icon(
                значокВида(e),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            )
            Spacer(Modifier.width(10.dp))
            // `weight(1f)` gives the text the width left after the icon and spacer, so long names
            // end in an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    e.имя,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Folders show only "папка"; for files the size and date are joined with " · ".
                Text(
                    if (e.папка) "папка" else размерСтрокой(e.размер) + " · " + датаСтрокой(e.изменён),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    // На JVM компонуемая лямбда принимает Composer и флаги изменений дополнительными аргументами.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        (row as androidx.compose.runtime.internal.ComposableLambda)(scope, index, composer, changed)
    }
}

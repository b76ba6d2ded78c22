/*
 * Draws one search-result row as small clickable text; a click moves the panel to that entry's
 * directory and clears searchResults through SelectFolderAction.
 */
package online.sybevo.diski

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ListItemContent(
    private val items: List<Pair<String, Запись>>,
    private val activeState: Панель,
    private val searchResults: MutableState<List<Pair<String, Запись>>?>,
) : @Composable ((LazyItemScope, Int) -> Unit) {


    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) = with(scope) {

        // i must lie within items, or the lookup throws.
        val (dirPath, e) = items[i]
        val prefix = if (e.папка) "[папка] " else ""
        // Example: a папка entry named docs with an empty dirPath reads "[папка] docs  —  /",
        // since an empty path is shown as the root.
        val line = prefix + e.имя + "  —  " + (dirPath.ifEmpty { "/" })
        // The remember keys exclude searchResults, so the action is rebuilt only when the
        // panel or path changes.
        val onClick = remember(activeState, dirPath) { SelectFolderAction(activeState, dirPath, searchResults) }
        Text(line, style = MaterialTheme.typography.bodySmall, modifier = Modifier.clickable(onClick = onClick))


    }
}

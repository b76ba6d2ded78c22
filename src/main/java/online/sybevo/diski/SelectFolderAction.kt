/*
 * Moves the panel to path, then sets searchResults to null so the stored search results are
 * dropped.
 */
package online.sybevo.diski

import androidx.compose.runtime.MutableState

internal class SelectFolderAction(
    private val activeState: Панель,
    private val path: String,
    private val searchResults: MutableState<List<Pair<String, Запись>>?>,
) : () -> Unit {


    override fun invoke() {

        activeState.путь = path
        searchResults.value = null


    }
}

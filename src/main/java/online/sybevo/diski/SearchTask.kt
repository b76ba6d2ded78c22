/*
 * Runs a search for query on Dispatchers.IO, stores the result list in searchResults after
 * returning to the caller's context, and reports progress and the found count through onMessage.
 */
package online.sybevo.diski

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SearchTask(
    private val activeState: Панель,
    private val query: String,
    private val onMessage: (String) -> Unit,
    private val searchResults: MutableState<List<Pair<String, Запись>>?>,
) : suspend () -> Unit {


    override suspend fun invoke() {

        onMessage("Ищу…")
        val list = withContext(Dispatchers.IO) {
            SearchCall(activeState, query).invoke()
        }
        searchResults.value = list
        onMessage("Найдено: ${list.size}")


    }
}

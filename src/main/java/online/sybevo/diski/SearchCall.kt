/*
 * Runs Операции.найти with query over the panel's место as read at call time, not at construction.
 */
package online.sybevo.diski

internal class SearchCall(
    private val activeState: Панель,
    private val query: String,
) : () -> List<Pair<String, Запись>> {


    override fun invoke(): List<Pair<String, Запись>> {

        return Операции.найти(activeState.место, query)


    }
}

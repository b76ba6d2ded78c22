package online.sybevo.diski

internal class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {


    /**
     * The key uses both position and item; p1 must index into items.
     */
    override fun invoke(p1: Int): Any {

        return key(p1, items[p1])


    }
}

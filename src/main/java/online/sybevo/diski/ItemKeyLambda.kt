package online.sybevo.diski

internal class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {


    /**
     * The key uses both position and item; index must lie within items.
     */
    override fun invoke(index: Int): Any {

        return key(index, items[index])


    }
}

package online.sybevo.diski

/** Тип содержимого элемента списка по его индексу. */
internal class ListItemTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // An index outside items throws; contentType receives the item, not the index.
        return contentType(items.get(p1))
    }
}

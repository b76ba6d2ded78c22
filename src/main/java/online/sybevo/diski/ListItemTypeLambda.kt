package online.sybevo.diski

/** Тип содержимого элемента списка по его индексу. */
internal class ListItemTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws; contentType receives the item, not the index.
        return contentType(items[index])
    }
}

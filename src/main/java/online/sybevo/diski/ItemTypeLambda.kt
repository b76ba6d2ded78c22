package online.sybevo.diski

internal class ItemTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {


    override fun invoke(p1: Int): Any? {

        // Indexing still throws for a bad position; every item reports a null content type.
        items[p1]
        return null

    }
}

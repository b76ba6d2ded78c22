/*
 * Gives every list position the same null content type.
 */
package online.sybevo.diski

internal class ItemTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {


    override fun invoke(index: Int): Any? {

        items[index]
        return null

    }
}

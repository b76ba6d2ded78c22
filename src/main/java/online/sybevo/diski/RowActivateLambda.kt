package online.sybevo.diski

/** Долгое нажатие на строку: панель становится активной, запись выделяется или снимается. */
internal class RowActivateLambda(
    private val onActivate: () -> Unit,
    private val panel: Панель,
    private val selected: Boolean,
    private val entry: Запись,
) : () -> Unit {
    override fun invoke() {
        onActivate()
        panel.выделено = if (selected) panel.выделено - entry.имя else panel.выделено + entry.имя
    }
}

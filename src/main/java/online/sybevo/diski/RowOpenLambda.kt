package online.sybevo.diski

/**
 * Нажатие на строку: панель становится активной; пока в ней что-то выделено, нажатие
 * выделяет или снимает запись, иначе папка открывается [onOpenFolder], файл — [onOpenFile].
 */
internal class RowOpenLambda(
    private val onActivate: () -> Unit,
    private val panel: Панель,
    private val selected: Boolean,
    private val entry: Запись,
    private val onOpenFolder: (String) -> Unit,
    private val onOpenFile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (panel.выделено.isNotEmpty()) return RowActivateLambda(onActivate, panel, selected, entry)()
        onActivate()
        if (entry.папка) onOpenFolder(entry.имя) else onOpenFile(entry.имя)
    }
}

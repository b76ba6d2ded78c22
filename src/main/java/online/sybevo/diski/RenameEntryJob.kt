/*
 * Renames one entry in the active panel's folder, passing the new name alone rather than joined to
 * the path, then clears the selection and refreshes the panel. Any exception's message is reported
 * through onMessage.
 */
package online.sybevo.diski

internal class RenameEntryJob(private val activePanel: Панель, private val entry: Запись, private val name: String, private val onMessage: (String) -> Unit) {
    suspend operator fun invoke() {
        try {
            activePanel.источник.переименовать(соединить(activePanel.путь, entry.имя), name)
            activePanel.выделено = emptySet()
            activePanel.обновить()
            onMessage("Переименовано в $name")
        } catch (e: Exception) {
            onMessage("Не переименовать: ${e.message}")
        }
    }
}

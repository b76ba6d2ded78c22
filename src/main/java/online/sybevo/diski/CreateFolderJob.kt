/*
 * Creates the named folder under the active panel's path, refreshes the panel, and reports success
 * or the caught exception's message through onMessage.
 */
package online.sybevo.diski

internal class CreateFolderJob(private val activePanel: Панель, private val name: String, private val onMessage: (String) -> Unit) {
    suspend operator fun invoke() {
        try {
            activePanel.источник.папку(соединить(activePanel.путь, name))
            activePanel.обновить()
            onMessage("Папка создана: $name")
        } catch (e: Exception) {
            onMessage("Не создать папку: ${e.message}")
        }
    }
}

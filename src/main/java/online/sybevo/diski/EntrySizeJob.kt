/*
 * Returns the size Операции.размер reports for the entry under the panel's path.
 */
package online.sybevo.diski

internal class EntrySizeJob(private val activePanel: Панель, private val entry: Запись) {
    suspend operator fun invoke(): Long = Операции.размер(activePanel.место, соединить(activePanel.путь, entry.имя))
}

package online.sybevo.diski

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Состояние одной панели: где находимся, что выделено, последняя ошибка. */
class Панель(источник: Источник, путь: String) {
    var источник by mutableStateOf(источник)
    var путь by mutableStateOf(путь)
    var записи by mutableStateOf<List<Запись>>(emptyList())
    var выделено by mutableStateOf(setOf<String>())   // имена выделенных записей
    var ошибка by mutableStateOf("")
    var загрузка by mutableStateOf(false)
    var порядок by mutableStateOf(Порядок.ИМЯ)      // порядок сортировки списка
    var обратно by mutableStateOf(false)              // направление сортировки
    var показыватьСкрытые by mutableStateOf(false)    // показывать файлы, начинающиеся с "."

    val место get() = Место(источник, путь)

    suspend fun обновить() {
        // The place is taken once: a listing that comes back after the panel has moved on is
        // dropped, so the rows are always those of the place the title names.
        val где = место
        // Clears the previous error first, so a stale message does not stay on screen while the
        // folder reloads.
        загрузка = true
        ошибка = ""
        try {
            // Login and listing run on the IO dispatcher. The state fields below are assigned
            // after returning to the caller's context.
            val all = withContext(Dispatchers.IO) {
                где.источник.войти()
                где.источник.список(где.путь)
            }
            if (где != место) return
            // Hidden entries are filtered out before sorting, so sorting only sees what will be
            // shown.
            val видимые = if (показыватьСкрытые) all else all.filter { !it.имя.startsWith(".") }
            записи = отсортировать(видимые, порядок, обратно)
        } catch (e: CancellationException) {
            // A cancelled refresh (the panel moved on, the screen closed) is no failure.
            throw e
        } catch (e: Exception) {
            if (где != место) return
            ошибка = e.message ?: "Не читается папка"
            // The list is emptied on failure, so entries from the previous folder are not shown
            // under the new path.
            записи = emptyList()
        } finally {
            if (где == место) загрузка = false
        }
    }

    /**
     * This only changes the path. The caller must call обновить to load the new listing.
     */
    fun войтиВ(имя: String) { путь = соединить(путь, имя) }
    fun вверх() { путь = родитель(путь) }
}

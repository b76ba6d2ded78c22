package online.sybevo.diski

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ход долгой операции: что делается сейчас, сколько сделано из скольких (0 из 0 — без счёта). */
data class Ход(val текст: String, val сделано: Int = 0, val всего: Int = 0)

/**
 * Копирует (или переносит) выделенное в панели [откуда] в папку панели [куда] на IO-потоке.
 * Ход и итог идут в [сообщить]; отмена возвращённой задачи останавливает копирование
 * между файлами. После — выделение снято, обе панели перечитаны.
 */
fun скопироватьВыделенное(
    scope: CoroutineScope,
    откуда: Панель,
    куда: Панель,
    переносить: Boolean,
    сообщить: (String) -> Unit,
): Job = scope.launch {
    val записи = откуда.записи.filter { it.имя in откуда.выделено }
    if (записи.isEmpty()) {
        сообщить("Ничего не выделено")
        return@launch
    }
    val задача = coroutineContext.job
    try {
        withContext(Dispatchers.IO) {
            Операции.копировать(откуда.место, записи, куда.место, переносить,
                { х -> сообщить(if (х.всего > 0) "${х.текст} (${х.сделано}/${х.всего})" else х.текст) },
                { задача.isCancelled })
        }
    } catch (e: CancellationException) {
        сообщить("Отменено")
    } catch (e: Exception) {
        сообщить("Не ${if (переносить) "перенести" else "скопировать"}: ${e.message}")
    }
    withContext(NonCancellable) {
        откуда.выделено = emptySet()
        откуда.обновить()
        куда.обновить()
    }
}

package online.sybevo.diski

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Проводник: две панели, одна из них активная, действия над её выделением. Его группа
 * перекомпоновки — [explorerScreen], перезапускает её [ExplorerScreenLambda].
 */
@Composable
@NonRestartableComposable
fun ЭкранПроводник(
    а: Панель,
    б: Панель,
    источники: List<Источник>,
    открытьФайл: (Место, Запись) -> Unit,
    версия: Int,
    статус: String,
    прогресс: Float?,
    кМестам: () -> Unit,
    вИзбранное: (Место) -> Unit,
    сообщить: (String) -> Unit,
    закрытаА: Boolean,
    защитаА: () -> Unit,
    закрыто: (String, String) -> Boolean,
    открыто: (String, String) -> Boolean,
    спроситьПин: ((String, () -> Unit) -> Unit)? = null,
) = explorerScreen(а, б, источники, открытьФайл, версия, статус, прогресс, кМестам, вИзбранное, сообщить, закрытаА,
    защитаА, закрыто, открыто, спроситьПин, 0, 0, 0, currentComposer, 0)

/**
 * [ЭкранПроводник] в том виде, в каком его вызывает компилятор Compose: с флагами изменений,
 * Composer и группой перекомпоновки, которую перезапускает [ExplorerScreenLambda].
 */
fun explorerScreen(
    а: Панель,
    б: Панель,
    источники: List<Источник>,
    открытьФайл: (Место, Запись) -> Unit,
    версия: Int,
    статус: String,
    прогресс: Float?,
    кМестам: () -> Unit,
    вИзбранное: (Место) -> Unit,
    сообщить: (String) -> Unit,
    закрытаА: Boolean,
    защитаА: () -> Unit,
    закрыто: (String, String) -> Boolean,
    открыто: (String, String) -> Boolean,
    спроситьПин: ((String, () -> Unit) -> Unit)?,
    `$changed`: Int,
    `$changed1`: Int,
    `$default`: Int,
    composer: Composer?,
    changed: Int,
) {
    val группа = composer!!.startRestartGroup(0x2401)
    val экран: @Composable () -> Unit = {
        Проводник(а, б, источники, открытьФайл, версия, статус, прогресс, кМестам, вИзбранное, сообщить, закрытаА,
            защитаА, закрыто, открыто, спроситьПин)
    }
    @Suppress("UNCHECKED_CAST")
    (экран as (Composer, Int) -> Unit)(группа, changed)
    группа.endRestartGroup()?.updateScope(ExplorerScreenLambda(а, б, источники, открытьФайл, версия, статус, прогресс, кМестам,
        вИзбранное, сообщить, закрытаА, защитаА, закрыто, открыто, спроситьПин, `$changed`, `$changed1`, `$default`))
}

/** Окна проводника: одно за раз. */
private enum class Окно { НЕТ, ПЕРЕИМЕНОВАТЬ, НОВАЯ_ПАПКА, ПОИСК, СВОЙСТВА }

@Composable
private fun Проводник(
    а: Панель,
    б: Панель,
    источники: List<Источник>,
    открытьФайл: (Место, Запись) -> Unit,
    версия: Int,
    статус: String,
    прогресс: Float?,
    кМестам: () -> Unit,
    вИзбранное: (Место) -> Unit,
    сообщить: (String) -> Unit,
    закрытаА: Boolean,
    защитаА: () -> Unit,
    закрыто: (String, String) -> Boolean,
    открыто: (String, String) -> Boolean,
    спроситьПин: ((String, () -> Unit) -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    var активнаяА by remember { mutableStateOf(true) }
    val активная = if (активнаяА) а else б
    val другая = if (активнаяА) б else а
    var окно by remember { mutableStateOf(Окно.НЕТ) }
    var порядокМеню by remember { mutableStateOf(false) }
    var работа by remember { mutableStateOf<Job?>(null) }
    // Папки, открытые паролем здесь, в этом сеансе («ключ|путь»).
    var открытыеЗдесь by remember { mutableStateOf(emptySet<String>()) }
    val результаты = remember { mutableStateOf<List<Pair<String, Запись>>?>(null) }
    val дискиОкно = remember { mutableStateOf(false) }
    val действиеДиска = remember { mutableStateOf("копировать") }
    val ошибкаДиска = remember { mutableStateOf<Boolean?>(null) }
    val имяДиска = remember { mutableStateOf<String?>(null) }

    // Each panel reads its place again whenever the place, the order, the hidden switch or the
    // caller's version changes.
    for (панель in listOf(а, б)) {
        LaunchedEffect(панель, панель.источник, панель.путь, панель.порядок, панель.обратно, панель.показыватьСкрытые, версия) {
            панель.выделено = emptySet()
            панель.обновить()
        }
    }
    val сетьАктивной = активная.источник as? Сеть
    LaunchedEffect(активная, активная.ошибка) {
        if (сетьАктивной != null && активная.ошибка.isNotEmpty()) {
            имяДиска.value = сетьАктивной.имя
            ошибкаДиска.value = true
        }
    }

    fun войти(панель: Панель, имя: String) {
        val ключ = панель.источник.ключ
        val путь = соединить(панель.путь, имя)
        if (закрыто(ключ, путь) && !открыто(ключ, путь) && "$ключ|$путь" !in открытыеЗдесь && спроситьПин != null) {
            спроситьПин("Пароль на папку ${путь.replace('\\', '/')}") {
                открытыеЗдесь = открытыеЗдесь + "$ключ|$путь"
                панель.войтиВ(имя)
            }
        } else {
            панель.войтиВ(имя)
        }
    }
    // The cancel shows while the copy runs.
    fun скопировать(переносить: Boolean) {
        работа = скопироватьВыделенное(scope, активная, другая, переносить, сообщить).also { it.invokeOnCompletion { работа = null } }
    }
    val выделенные = активная.записи.filter { it.имя in активная.выделено }
    val одна = выделенные.singleOrNull()

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = кМестам) { CloseIcon() }
            IconButton(onClick = { активная.вверх() }, enabled = активная.путь.isNotEmpty()) { ArrowUpIcon() }
            IconButton(onClick = { scope.launch { RefreshTask(активная)() } }) { RefreshIcon() }
            Box {
                IconButton(onClick = { порядокМеню = true }) { Icon(Icons.AutoMirrored.Filled.Sort, "Сортировка") }
                DropdownMenu(порядокМеню, { порядокМеню = false }) {
                    Порядок.entries.forEach { п ->
                        TextButton(onClick = { активная.порядок = п; порядокМеню = false }) { CheckedItemContent(активная, п)(this) }
                    }
                    TextButton(onClick = { активная.обратно = !активная.обратно; порядокМеню = false }) {
                        ReverseOrderContent(активная)(this)
                    }
                    TextButton(onClick = { активная.показыватьСкрытые = !активная.показыватьСкрытые; порядокМеню = false }) {
                        Text(if (активная.показыватьСкрытые) "Скрытые файлы ✓" else "Скрытые файлы")
                    }
                }
            }
            IconButton(onClick = { окно = Окно.ПОИСК }) { Icon(Icons.Default.Search, "Поиск") }
            IconButton(onClick = { окно = Окно.НОВАЯ_ПАПКА }) { Icon(Icons.Default.CreateNewFolder, "Новая папка") }
            IconButton(onClick = { вИзбранное(активная.место) }) { Icon(Icons.Default.Star, "В избранное") }
            IconButton(onClick = защитаА) { LockIconContent(закрытаА)() }
        }
        if (выделенные.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { скопировать(false) }) { CopyIcon() }
                IconButton(onClick = { скопировать(true) }) { MoveIcon() }
                IconButton(onClick = { действиеДиска.value = "копировать"; дискиОкно.value = true }) {
                    Icon(Icons.Default.Storage, "Копировать на диск")
                }
                IconButton(onClick = {
                    scope.launch {
                        val удалено = withContext(Dispatchers.IO) {
                            Операции.удалить(активная.место, выделенные) { х -> сообщить(х.текст) }
                        }
                        активная.выделено = emptySet()
                        активная.обновить()
                        сообщить("Удалено: $удалено из ${выделенные.size}")
                    }
                }) { DeleteIcon() }
                if (одна != null) IconButton(onClick = { окно = Окно.ПЕРЕИМЕНОВАТЬ }) { EditIcon() }
                if (одна != null) IconButton(onClick = { окно = Окно.СВОЙСТВА }) { InfoIcon() }
                Text("Выделено: ${выделенные.size}", style = MaterialTheme.typography.labelSmall)
            }
        }
        прогресс?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
        for (панель in listOf(а, б)) {
            val эта = панель === активная
            СписокПанели(панель, эта, { активнаяА = панель === а }, { имя -> войти(панель, имя) },
                { имя -> панель.записи.firstOrNull { it.имя == имя }?.let { открытьФайл(панель.место, it) } })
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(статус, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, maxLines = 2)
            работа?.let { задача -> TextButton(onClick = { задача.cancel() }) { CancelTextButtonContent(this) } }
        }
    }

    when (окно) {
        Окно.ПЕРЕИМЕНОВАТЬ -> if (одна != null) ВводСтроки("Переименовать", "Новое имя", одна.имя, { окно = Окно.НЕТ }, { имя ->
            окно = Окно.НЕТ
            scope.launch { withContext(Dispatchers.IO) { RenameEntryJob(активная, одна, имя.trim(), сообщить)() } }
        }, ключ = одна.имя)
        Окно.НОВАЯ_ПАПКА -> ВводСтроки("Новая папка", "Имя папки", "", { окно = Окно.НЕТ }, { имя ->
            окно = Окно.НЕТ
            scope.launch { withContext(Dispatchers.IO) { CreateFolderJob(активная, имя.trim(), сообщить)() } }
        })
        Окно.ПОИСК -> ВводСтроки("Поиск в ${активная.место.подпись}", "Часть имени", "", { окно = Окно.НЕТ }, { часть ->
            окно = Окно.НЕТ
            scope.launch { SearchTask(активная, часть.trim(), сообщить, результаты)() }
        })
        Окно.СВОЙСТВА -> if (одна != null) Свойства(активная, одна) { окно = Окно.НЕТ }
        Окно.НЕТ -> {}
    }
    результаты.value?.let { найдено ->
        AlertDialog(
            onDismissRequest = { результаты.value = null },
            confirmButton = { TextButton(onClick = { результаты.value = null }) { CloseTextButtonContent(this) } },
            title = { Text("Найдено: ${найдено.size}") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(найдено.size, null, ListItemTypeLambda({ null }, найдено)) { i -> ListItemContent(найдено, активная, результаты)(this, i) }
                }
            }
        )
    }
    if (дискиОкно.value) {
        AlertDialog(
            onDismissRequest = { дискиОкно.value = false },
            confirmButton = { TextButton(onClick = { дискиОкно.value = false }) { CloseTextButtonContent(this) } },
            title = { Text("Копировать на диск") },
            text = { DiskListContent(активная, источники.filterIsInstance<Сеть>(), scope, сообщить, дискиОкно, действиеДиска)() }
        )
    }
    if (ошибкаДиска.value == true && сетьАктивной != null) {
        val закрыть = closeSmbShareError(scope, активная, сетьАктивной, { сообщить(it.toString()) }, имяДиска, ошибкаДиска)
        AlertDialog(
            onDismissRequest = закрыть,
            confirmButton = { TextButton(onClick = закрыть) { CloseTextButtonContent(this) } },
            title = { Text("Диск ${имяДиска.value ?: ""} не открылся") },
            text = { Text(активная.ошибка) }
        )
    }
}

/** Одна панель: место, число записей, загрузка или ошибка, список строк. */
@Composable
private fun ColumnScope.СписокПанели(
    панель: Панель,
    активна: Boolean,
    сделатьАктивной: () -> Unit,
    открытьПапку: (String) -> Unit,
    открытьФайлПоИмени: (String) -> Unit,
) {
    val цвет = if (активна) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    Column(Modifier.weight(1f).fillMaxWidth().padding(4.dp).border(if (активна) 2.dp else 1.dp, цвет)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = сделатьАктивной).padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween) {
            Text(панель.место.подпись, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, maxLines = 1)
            Text("${панель.записи.size}", style = MaterialTheme.typography.labelSmall)
        }
        if (панель.загрузка) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (панель.ошибка.isNotEmpty()) {
            Text(панель.ошибка, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        val записи = панель.записи
        LazyColumn(Modifier.fillMaxSize()) {
            @Suppress("UNCHECKED_CAST")
            items(записи.size, ItemKeyLambda({ _, запись -> (запись as Запись).имя }, записи), ItemTypeLambda(записи),
                FileRowItemLambda(записи, панель, сделатьАктивной, открытьПапку, открытьФайлПоИмени, активна)
                    as @Composable LazyItemScope.(Int) -> Unit)
        }
    }
}

/** Свойства записи; размер папки считается по её содержимому. */
@Composable
private fun Свойства(панель: Панель, запись: Запись, закрыть: () -> Unit) {
    var размер by remember(запись) { mutableStateOf(if (запись.папка) "считаю…" else размерСтрокой(запись.размер)) }
    if (запись.папка) LaunchedEffect(запись) {
        размер = runCatching { размерСтрокой(withContext(Dispatchers.IO) { EntrySizeJob(панель, запись)() }) }
            .getOrElse { "не посчитать: ${it.message}" }
    }
    AlertDialog(
        onDismissRequest = закрыть,
        confirmButton = { TextButton(onClick = закрыть) { CloseTextButtonContent(this) } },
        title = { Text(запись.имя) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Где: ${панель.место.подпись}")
                Text(if (запись.папка) "Папка" else "Файл: ${mimeПоИмени(запись.имя)}")
                Text("Размер: $размер")
                if (запись.изменён > 0) Text("Изменён: ${датаСтрокой(запись.изменён)}")
            }
        }
    )
}

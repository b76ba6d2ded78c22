/*
 * Builds the app's top-level Compose screen. It seeds default network shares into
 * SharedPreferences, turns the stored local folders and network shares into sources, and then
 * shows one of four things: the phone-lock gate, a single open file, the two-pane explorer, or the
 * places screen with its server card. Preferences are the shared store, and each callback that
 * changes them bumps a version counter so the remembered source, favourite and server lists are
 * rebuilt from it. Password-guarded actions are parked as one pending action, which the password
 * dialog runs after a correct or first-time entry. найтиСети separately records the first home
 * Wi-Fi network and the first VPN network in top-level variables, plus a diagnostic string that
 * the places screen shows when no status message is set.
 */
package online.sybevo.diski

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Адрес нашего компьютера в домашней сети.
val НАШ_ПК = адрес("192.168.0.109")

// Диагностика сетей для экрана: какие сети сейчас видит приложение.
// Слово «дом» = реальный Wi-Fi без VPN.
var СЕТЕВАЯ_ДИАГНОСТИКА = ""
// Реальная сеть дома (TRANSPORT_WIFI без VPN) и отдельно любая VPN-сеть.
var СЕТЬ_ДОМА: Network? = null
var СЕТЬ_ТУННЕЛЯ: Network? = null

/**
 * Scans every network the ConnectivityManager reports and writes all three top-level variables
 * above. If any step throws, only the diagnostic text changes, and СЕТЬ_ДОМА and СЕТЬ_ТУННЕЛЯ keep
 * whatever they held before.
 */
fun найтиСети(ctx: Context) {
    try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val все = cm.allNetworks
        // Each entry reads like "#<handle> wifi=true vpn=false"; a network whose capabilities come
        // back null prints "wifi=null vpn=null".
        val списокСетей = все.joinToString("; ") { н ->
            val c = cm.getNetworkCapabilities(н)
            "#${н.networkHandle} wifi=${c?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)} vpn=${c?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}"
        }
        // A network that carries both Wi-Fi and VPN transports is not counted as home. When
        // several qualify, the first in allNetworks order wins.
        val дом = все.firstOrNull {
            val c = cm.getNetworkCapabilities(it)
            c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // Null capabilities compare unequal to true, so a network without capabilities is never
        // picked as the tunnel.
        val туннель = все.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        // Both results are stored only after both searches finish, so the pair always comes from
        // the same scan.
        СЕТЬ_ДОМА = дом
        СЕТЬ_ТУННЕЛЯ = туннель
        СЕТЕВАЯ_ДИАГНОСТИКА =
            "сетей ${все.size}, дом=${дом != null}, туннель=${туннель != null} [$списокСетей]"
    } catch (e: Throwable) {
        СЕТЕВАЯ_ДИАГНОСТИКА = "диагностика не сработала: ${e.message}"
    }
}

/**
 * Local folder sources come first in the returned list, followed by network sources. The middle
 * field of each stored device triple is ignored.
 */
fun собратьИсточники(ctx: Context, н: SharedPreferences): List<Источник> {
    val локальные = Хранилище.устройства(н).map { (имя, _, uri) ->
        Локальный(ctx, uri, имя)
    }
    // The password is looked up under "сеть:host|share|user", the same key format the new-disk
    // dialog below saves under.
    val сетевые = Хранилище.сетевые(н).map { сеть ->
        val ключ = "сеть:${сеть.host}|${сеть.шара}|${сеть.пользователь}"
        // A non-empty stored label wins. Otherwise only a share on НАШ_ПК gets "Мой компьютер",
        // and every other share gets an empty name.
        val название = сеть.метка.takeIf { it.isNotEmpty() }
            ?: if (сеть.host == НАШ_ПК) "Мой компьютер" else ""
        Сеть(сеть.host, сеть.шара, сеть.пользователь, Хранилище.пароль(н, ключ), сеть.маршруты, название)
    }
    return локальные + сетевые
}

/**
 * Runs on every version bump, because it sits inside the remembered source builder, so both stages
 * must be cheap and gated. The first stage runs once per preference file, controlled by the
 * "наборы" counter. The second stage runs only when no network share is stored at all.
 */
fun заполнитьПоУмолчанию(н: SharedPreferences) {
    // Набор версии 4: сводит маршруты и заново добавляет диски нашего компьютера.
    if (н.getInt("наборы", 0) < 4) {
        // For each of the four drive-letter shares, it first hands the fallback routes to
        // свестиМаршруты and then adds the share with the same routes and label.
        val маршруты = Сеть.ЗАПАСНЫЕ_АДРЕСА
        listOf("C\$", "D\$", "E\$", "F\$").forEach { шара ->
            Хранилище.свестиМаршруты(н, НАШ_ПК, шара, маршруты)
            Хранилище.добавитьСеть(н, ДанныеСети(НАШ_ПК, шара, "phone", маршруты, "Мой компьютер"))
        }
        // Stored after the loop, so a stored value of 4 or more skips the whole first stage next
        // time. apply() updates the in-memory preferences at once, and the counter is read again
        // on the next call.
        н.edit().putInt("наборы", 4).apply()
    }
    // Приложению всегда нужен хотя бы один источник — иначе экран пустой.
    if (Хранилище.сетевые(н).isNotEmpty()) return
    // Reached only if the first stage left no network share stored. The fifth entry is a different
    // host with a different user and no label, so its display name falls through to the rule in
    // собратьИсточники.
    listOf(
        ДанныеСети(НАШ_ПК, "C\$", "phone", Сеть.ЗАПАСНЫЕ_АДРЕСА, "Мой компьютер"),
        ДанныеСети(НАШ_ПК, "D\$", "phone", Сеть.ЗАПАСНЫЕ_АДРЕСА, "Мой компьютер"),
        ДанныеСети(НАШ_ПК, "E\$", "phone", Сеть.ЗАПАСНЫЕ_АДРЕСА, "Мой компьютер"),
        ДанныеСети(НАШ_ПК, "F\$", "phone", Сеть.ЗАПАСНЫЕ_АДРЕСА, "Мой компьютер"),
        ДанныеСети(адрес("192.168.0.223"), "C\$", "Администратор")
    ).forEach { Хранилище.добавитьСеть(н, it) }
}

@Composable
fun Поверхность() {
    val ctx = LocalContext.current
    // Настройки приложения.
    val prefs = remember {
        // Remembered so every recomposition uses the same preferences instance.
        ctx.getSharedPreferences("diski", Context.MODE_PRIVATE)
    }

    // Версия обновляется, чтобы Compose заново собрал списки из настроек.
    var версияПанелей by remember { mutableIntStateOf(0) }
    // Keyed on the version, so each bump re-runs the seeding check and rebuilds the sources from
    // preferences before the favourites and servers are re-read.
    val источники = remember(версияПанелей) {
        заполнитьПоУмолчанию(prefs)
        собратьИсточники(ctx, prefs)
    }
    val избранные = remember(версияПанелей) { Хранилище.избранное(prefs) }
    val серверы = remember(версияПанелей) { Хранилище.серверы(prefs) }

    // Only "места" and "проводник" are used as values here.
    var раздел by remember { mutableStateOf("места") }
    // Both panels stay null until the LaunchedEffect below finds at least one source.
    var панельА by remember { mutableStateOf<Панель?>(null) }
    var панельБ by remember { mutableStateOf<Панель?>(null) }
    var открытый by remember { mutableStateOf<Pair<Место, Запись>?>(null) }
    var статус by remember { mutableStateOf("") }
    var прогресс by remember { mutableStateOf<Float?>(null) }
    var показатьНовыйДиск by remember { mutableStateOf(false) }
    var сетьПодПароль by remember { mutableStateOf<Сеть?>(null) }
    var показатьНовыйСервер by remember { mutableStateOf(false) }
    var серверПодПароль by remember { mutableStateOf<ДанныеСервера?>(null) }
    // Ключи «источник|путь», уже открытые паролем в этом сеансе.
    var открытыеПаролем by remember { mutableStateOf(emptySet<String>()) }
    // Non-null means the password dialog is shown. Once the right password is entered, the dialog
    // runs this action.
    var желаемоеДействие by remember { mutableStateOf<(() -> Unit)?>(null) }
    var заголовокПина by remember { mutableStateOf("Пароль") }

    // Runs again whenever the rebuilt source list changes. It fills only panels that are still
    // null, so an open panel keeps its place across rebuilds. New panels start at the root path ""
    // of the first source.
    LaunchedEffect(источники) {
        if (источники.isNotEmpty()) {
            if (панельА == null) панельА = Панель(источники.first(), "")
            if (панельБ == null) панельБ = Панель(источники.first(), "")
        }
    }

    val выбратьПапкуДинамически = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // A failure to keep the permission is swallowed, and the folder is still added.
            try { ctx.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
            catch (_: Throwable) {}
            // Короткое понятное имя из пути папки, чтобы в Местах было видно, что добавлено.
            val tail = uri.lastPathSegment?.substringAfterLast(':')?.take(20) ?: ""
            // For example, a lastPathSegment of "primary:Music/Rock" gives "Music/Rock" after the
            // last colon, so the name becomes "Папка Music/Rock". Only the first 20 characters are
            // kept.
            val имя = "Папка $tail"
            Хранилище.добавитьУстройство(prefs, имя, uri)
            версияПанелей++
            статус = "Папка добавлена: $имя"
        }
    }

    // The initial value is read once. Turning the lock on from the places screen therefore does
    // not lock the running session.
    var телефонРазблокирован by remember {
        // The lock flag is read once: lock on starts the session locked, lock off starts it
        // unlocked.
        mutableStateOf(!Хранилище.замок(prefs))
    }
    // Ответ системной просьбы: RESULT_OK после отпечатка или PIN открывает телефон.
    val телефонныйПин = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { итог ->
        if (итог.resultCode == Activity.RESULT_OK) телефонРазблокирован = true
    }

    // While locked, only the lock screen is composed. The early return also hides the explorer,
    // the places screen and every dialog.
    if (!телефонРазблокирован) {
        ЭкранЗамка {
            // The system returns no intent when the phone has no secure lock set. In that case the
            // app simply unlocks instead of trapping the user.
            val замок = ctx.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            val intent = замок?.createConfirmDeviceCredentialIntent(
                "Мои диски",
                "Отпечаток или пароль телефона")
            if (intent != null) телефонныйПин.launch(intent)
            else телефонРазблокирован = true
        }
        return
    }

    // The empty path "" stands for a whole source, as used by the disk toggle below. Each call
    // rescans the stored list.
    fun закрыто(ключ: String, путь: String) =
        Хранилище.защищённые(prefs).any { (к, п) -> к == ключ && п == путь }

    // Запоминает, что спросить пароль и что сделать после верного ввода.
    fun спроситьПин(заголовок: String, дальше: () -> Unit) {
        // The dialog below reads this title on its next composition.
        заголовокПина = заголовок
        // A non-null action is what shows the password dialog below.
        желаемоеДействие = дальше
    }

    // Пока открыт файл, показывается только его просмотр.
    открытый?.let { (место, файл) ->
        ПросмотрФайла(место, файл) { открытый = null }
        // While a file is open, no dialog is composed either, including a pending password prompt.
        return
    }

    // If either panel is still null, the places screen is shown even when раздел is "проводник".
    if (раздел == "проводник" && панельА != null && панельБ != null) {
        val а = панельА!!
        val б = панельБ!!
        ЭкранПроводник(
            а, б, источники,
            { место, запись -> открытый = место to запись },
            версияПанелей, статус, прогресс,
            { раздел = "места"; статус = "" },
            { место ->
                Хранилище.вИзбранное(prefs, место.источник.имя, место.путь)
                версияПанелей++
                статус = "Добавлено в избранное"
            },
            { статус = it },
            закрыто(а.источник.ключ, а.путь),
            {
                // Reads panel A at click time, not the а captured at composition, so it acts on
                // the folder shown now.
                val верх = панельА!!
                val ключ = верх.источник.ключ
                // Both directions need the password: lifting the lock checks it, and adding a lock
                // either checks it or sets it for the first time.
                if (закрыто(ключ, верх.путь)) {
                    спроситьПин("Пароль на папку ${верх.путь}") {
                        Хранилище.снятьПароль(prefs, ключ, верх.путь)
                        статус = "Пароль с папки снят"
                    }
                } else {
                    // Protecting a folder, like lifting it above, goes through the password
                    // dialog. On first use that dialog sets the password.
                    спроситьПин("Пароль на папку ${верх.путь}") {
                        // The folder is locked only after the password dialog succeeds.
                        Хранилище.закрытьПаролем(prefs, ключ, верх.путь)
                        статус = "Папка закрыта паролем"
                    }
                }
            },
            { ключ, путь -> закрыто(ключ, путь) },
            { ключ, путь -> "$ключ|$путь" in открытыеПаролем },
            { заголовок, дальше -> спроситьПин(заголовок) { дальше() } }
        )
    }

    else Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Строка состояния: последнее сообщение, а без него — диагностика сетей.
        ЭкранМест(
            источники, избранные, if (статус.isNotEmpty()) статус else СЕТЕВАЯ_ДИАГНОСТИКА,
            { источник, путь ->
                val ключ = источник.ключ
                // Changes panel A in place instead of replacing it, then switches to the explorer
                // and clears the status.
                val открыть = {
                    панельА?.источник = источник
                    панельА?.путь = путь
                    панельА?.выделено = emptySet()
                    раздел = "проводник"
                    статус = ""
                }
                // The "key|path" string must match the format that the explorer checks. Once
                // unlocked, the pair opens without asking for the rest of this screen's lifetime.
                if (закрыто(ключ, путь) && "$ключ|$путь" !in открытыеПаролем) {
                    // The pair is remembered before the panel opens, so the explorer's "already
                    // unlocked" check sees it straight away.
                    спроситьПин("Пароль на ${источник.имя}") {
                        открытыеПаролем = открытыеПаролем + "$ключ|$путь"
                        открыть()
                    }
                } else {
                    // Unprotected pairs, and pairs already unlocked this session, open without a
                    // prompt.
                    открыть()
                }
            },
            { выбратьПапкуДинамически.launch(null) },
            { показатьНовыйДиск = true },
            { источник -> сетьПодПароль = источник as? Сеть },
            { источник ->
                Хранилище.убратьУстройство(prefs, (источник as Локальный).кореньUri)
                версияПанелей++
            },
            { источник ->
                val с = источник as Сеть
                // The record to remove is rebuilt from host, share and user only; routes and label
                // use the constructor's defaults.
                Хранилище.убратьСеть(prefs, ДанныеСети(с.host, с.шара, с.пользователь))
                версияПанелей++
            },
            { пара ->
                val все = Хранилище.избранное(prefs)
                // Removes a favourite by deleting the whole stored entry and re-adding every pair
                // except this one. A pair stored twice is removed in both places.
                prefs.edit().remove("избранное").apply()
                все.filter { it != пара }.forEach {
                    Хранилище.вИзбранное(prefs, it.first, it.second)
                }
                версияПанелей++
            },
            Хранилище.замок(prefs),
            { включить ->
                Хранилище.сохранитьЗамок(prefs, включить)
                // Marks the session unlocked whichever way the switch goes, so turning the lock on
                // does not lock the screen now.
                телефонРазблокирован = true
                версияПанелей++
                статус = if (включить) "Вход по отпечатку или паролю включён"
                else "Вход по отпечатку выключен"
            },
            Хранилище.защищённые(prefs),
            { с ->
                val ключ = с.ключ
                // The disk-level lock uses the empty path, the same one закрыто checks for a whole
                // source.
                if (закрыто(ключ, "")) {
                    спроситьПин("Пароль на диск ${с.имя}") {
                        Хранилище.снятьПароль(prefs, ключ, "")
                        версияПанелей++
                        статус = "Пароль с диска снят"
                    }
                } else {
                    спроситьПин("Пароль на диск ${с.имя}") {
                        Хранилище.закрытьПаролем(prefs, ключ, "")
                        версияПанелей++
                        статус = "Диск закрыт паролем"
                    }
                }
            }
        )
        // A server with a stored password opens the terminal directly. Otherwise the password
        // dialog is shown first, and it opens the terminal after saving.
        КарточкаСерверов(
            серверы,
            { показатьНовыйСервер = true },
            { с ->
                if (Хранилище.естьПарольСервера(prefs, с.ключ)) открытьТерминал(ctx, с)
                else серверПодПароль = с
            },
            { с ->
                Хранилище.убратьСервер(prefs, с)
                версияПанелей++
                статус = "Сервер убран: ${с.подпись}"
            }
        )
    }

    // The pending action is cleared before it runs, so an action that asks for another password
    // can set a new pending action without it being wiped. A wrong or too-short entry only updates
    // the status and leaves the dialog open.
    желаемоеДействие?.let { действие ->
        ВводСтроки(
            заголовокПина,
            if (Хранилище.пинЗадан(prefs)) "Пароль" else "Задай пароль (минимум 4 знака)",
            "",
            { желаемоеДействие = null },
            { ввод ->
                if (!Хранилище.пинЗадан(prefs)) {
                    // The input is trimmed before checking, so " 12 " becomes "12", which at two
                    // characters is rejected.
                    if (ввод.trim().length < 4) {
                        статус = "Пароль короткий — минимум 4 знака"
                    } else {
                        // The trimmed value is saved, and the first-time entry also runs the
                        // pending action.
                        Хранилище.задатьПин(prefs, ввод.trim())
                        желаемоеДействие = null
                        статус = "Пароль задан"
                        действие()
                    }
                } else if (Хранилище.пинПодходит(prefs, ввод.trim())) {
                    желаемоеДействие = null
                    действие()
                } else {
                    статус = "Пароль не подошёл"
                }
            }
        )
    }

    // The dialog is closed before saving, so a failure while saving still leaves it closed.
    if (показатьНовыйДиск) {
        ДиалогНовогоДиска(
            { показатьНовыйДиск = false },
            { desc, пароль ->
                показатьНовыйДиск = false
                // The password is saved separately from the share record, under the same key
                // format собратьИсточники reads.
                Хранилище.добавитьСеть(prefs, desc)
                // Same key format as in собратьИсточники, so the source built next time finds this
                // password.
                Хранилище.сохранитьПароль(
                    prefs, "сеть:${desc.host}|${desc.шара}|${desc.пользователь}", пароль)
                версияПанелей++; статус = "Диск добавлен: ${desc.имя}"
            }
        )
    }

    сетьПодПароль?.let { с ->
        ВводСтроки(
            "Пароль для ${с.имя}",
            "Пароль (логин: ${с.пользователь})",
            "",
            { сетьПодПароль = null },
            { пароль ->
                сетьПодПароль = null
                // Saved under the source's own key, and the bump makes the rebuilt source pick it
                // up.
                Хранилище.сохранитьПароль(prefs, с.ключ, пароль)
                версияПанелей++
                статус = "Пароль сохранён"
            },
            true,
            с.ключ
        )
    }

    // Настраиваемые серверы
    if (показатьНовыйСервер) {
        // The dialog closes in both cases. An empty host or user is reported in the status and
        // nothing is stored.
        ДиалогНовогоСервера(
            { показатьНовыйСервер = false },
            { данные, пароль ->
                показатьНовыйСервер = false
                if (данные.host.isEmpty() || данные.пользователь.isEmpty()) {
                    статус = "Адрес и пользователь обязательны — сервер не добавлен"
                } else {
                    Хранилище.добавитьСервер(prefs, данные)
                    Хранилище.сохранитьПарольСервера(prefs, данные.ключ, пароль)
                    версияПанелей++
                    статус = "Сервер добавлен: ${данные.подпись}"
                }
            }
        )
    }

    // The password is saved and the list rebuilt before the terminal is opened.
    серверПодПароль?.let { сервер ->
        ДиалогПароляСервера(
            сервер,
            наОтмену = { серверПодПароль = null },
            наГотово = { пароль ->
                серверПодПароль = null
                Хранилище.сохранитьПарольСервера(prefs, сервер.ключ, пароль)
                версияПанелей++
                открытьТерминал(ctx, сервер)
            }
        )
    }
}

/**
 * Shows a form prefilled with НАШ_ПК, share D$ and user "phone". On confirm, host, share and user
 * are trimmed but the password is passed as typed. The record is built from those three fields
 * alone, with no validation here.
 */
@Composable
fun ДиалогНовогоДиска(наОтмену: () -> Unit,
                      наГотово: (ДанныеСети, String) -> Unit) {
    var host by remember { mutableStateOf(НАШ_ПК) }
    var share by remember { mutableStateOf("D\$") }
    var user by remember { mutableStateOf("phone") }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = наОтмену,
        confirmButton = {
            Button(onClick = { наГотово(ДанныеСети(host.trim(), share.trim(), user.trim()), password) }) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = наОтмену) { Text("Отмена") } },
        title = { Text("Новый сетевой диск") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(host, { host = it }, label = { Text("IP Windows-компьютера") }, singleLine = true)
                OutlinedTextField(share, { share = it }, label = { Text("Общая папка, например D\$") }, singleLine = true)
                OutlinedTextField(user, { user = it }, label = { Text("Пользователь") }, singleLine = true)
                OutlinedTextField(password, { password = it }, label = { Text("Пароль") }, singleLine = true)
                Text("Пароль хранится только на этом телефоне, в интернет не уходит.",
                    modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelSmall)
            }
        }
    )
}

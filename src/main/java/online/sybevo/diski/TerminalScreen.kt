/*
 * Shows an SSH terminal: a WebView loads a bundled xterm page, and an object exposed to it as
 * "Android" links that page to an Ssh session. The page reports its size through ready, which
 * posts to the UI thread and calls начать. начать connects on a background thread and pipes each
 * chunk from the server into the page as Base64 through term_write. Keys typed in the page come
 * back through send, and the on-screen key row sends fixed sequences through a single-thread
 * executor. Disposing the composable shuts that executor down and closes the session.
 */
package online.sybevo.diski

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.Executors

/** Открыть терминал сервера в отдельной активности. */
fun открытьТерминал(ctx: android.content.Context, с: ДанныеСервера) {
    // Each server field goes as a separate extra under its own key, so the receiving activity has
    // to read back exactly these keys.
    ctx.startActivity(
        Intent(ctx, TerminalActivity::class.java)
            .putExtra("host", с.host)
            .putExtra("порт", с.порт)
            .putExtra("пользователь", с.пользователь)
            .putExtra("имя", с.имя)
            .putExtra("ключ", с.ключ),
    )
}

/**
 * linkedMapOf keeps insertion order, so the buttons appear left to right as listed. The arrow,
 * paging, Home and End entries are standard ANSI escape sequences, and ^C, ^D, ^Z and ^L are the
 * single control bytes 0x03, 0x04, 0x1A and 0x0C.
 */
private val последовательности = linkedMapOf(
    "Esc" to "\u001B", "Tab" to "\t", "^C" to "\u0003", "^D" to "\u0004", "^Z" to "\u001A", "^L" to "\u000C",
    "↑" to "\u001B[A", "↓" to "\u001B[B", "→" to "\u001B[C", "←" to "\u001B[D",
    "PgUp" to "\u001B[5~", "PgDn" to "\u001B[6~", "Home" to "\u001B[H", "End" to "\u001B[F",
    "|" to "|", "~" to "~", "/" to "/", "-" to "-", "_" to "_",
)

/** Терминал сервера: xterm в WebView, ввод, управляющие клавиши, подключение по SSH. */
@Composable
fun ЭкранТерминала(сервер: ДанныеСервера, пароль: String) {
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    // remember keeps one session for the life of the composition, so a recomposition does not
    // build a new connection.
    val сессия = remember { Ssh(сервер, пароль, ctx.filesDir) }
    // The key buttons' bytes go out on this one thread, in order: a socket write on the UI thread throws.
    val отправка = remember { Executors.newSingleThreadExecutor() }
    var веб by remember { mutableStateOf<WebView?>(null) }
    var состояние by remember { mutableStateOf("Готовлю терминал…") }
    // 80×24 is only a starting value; ready and resize overwrite it with the page's real grid
    // before or after connecting.
    var колонок by remember { mutableIntStateOf(80) }
    var строк by remember { mutableIntStateOf(24) }
    var ctrl by remember { mutableStateOf(false) }
    var стартовали by remember { mutableStateOf(false) }
    // Counts the chunks that have been logged; it is bumped from the connection callback.
    var первогоОтвета by remember { mutableStateOf(0) }
    // Back closes the whole activity rather than navigating inside the WebView.
    BackHandler { activity?.finish() }
    fun статус(s: String) {
        состояние = s
        ЖурналТерминала.добавить(ctx, s)
    }
    // shutdown stops the executor taking new key-button writes before the session is closed.
    DisposableEffect(Unit) {
        onDispose {
            отправка.shutdown()
            сессия.закрыть()
            ЖурналТерминала.добавить(ctx, "сессия закрыта")
        }
    }

    fun вТерминал(байты: ByteArray) {
        // The bytes go to the page as Base64 so they can sit inside a single-quoted JS string with
        // no escaping, because the Base64 alphabet has no quotes or backslashes. NO_WRAP keeps it
        // on one line, since a line break would end the JS literal. The page decodes the UTF-8
        // itself, so a character split between two reads stays whole.
        val b64 = Base64.encodeToString(байты, Base64.NO_WRAP)
        // evaluateJavascript must run on the WebView's thread, and this is called from the
        // connection callback, hence post. For example, the bytes of "hi" become
        // term_write('aGk=');. While веб is still null, the call does nothing.
        веб?.post { веб?.evaluateJavascript("term_write('$b64');", null) }
    }

    fun послать(seq: String) {
        // For example, "↑" becomes the three bytes 0x1B 0x5B 0x41, written off the UI thread.
        отправка.execute { сессия.послать(seq.toByteArray(Charsets.UTF_8)) }
    }

    fun начать() {
        // ready can fire more than once, for instance if the page reloads; this flag keeps it to a
        // single connection.
        if (стартовали) return
        стартовали = true
        статус("Подключаюсь к ${сервер.куда}…")
        // A daemon thread does not keep the process alive once the activity is gone.
        Thread {
            try {
                // The callback gets a buffer and a count n, and only the first n bytes are valid,
                // so copyOf(n) trims the buffer before encoding.
                сессия.подключить(колонок, строк) { bytes, n ->
                    // Первые ответы сервера пишутся в журнал для отладки
                    if (первогоОтвета < 8) {
                        первогоОтвета = первогоОтвета + 1
                        // Logs at most 80 bytes per chunk, with \n shown literally and \r dropped,
                        // so each entry stays on one log line. A multibyte character cut at byte
                        // 80 only garbles the log.
                        val head = String(bytes, 0, minOf(n, 80), Charsets.UTF_8).replace("\n", "\\n").replace("\r", "")
                        ЖурналТерминала.добавить(ctx, "ответ сервера: $n байт · $head")
                    }
                    вТерминал(bytes.copyOf(n))
                }
                // The status change touches Compose state, so it is posted to the UI thread.
                // "term_fit && term_fit()" calls the fit function only if the page defines it.
                веб?.post {
                    статус("Подключено · ${сервер.куда}\n${сессия.отпечаток}")
                    веб?.evaluateJavascript("term_fit && term_fit();", null)
                }
            } catch (e: Exception) {
                веб?.post {
                    статус("Не подключиться: ${e.message ?: "причина неизвестна"}")
                    // The leading and trailing CRLF put the error on its own line, starting at
                    // column 0.
                    вТерминал("\r\n--- не подключиться: ${e.message ?: "причина неизвестна"} ---\r\n".toByteArray(Charsets.UTF_8))
                }
            }
        }.apply { isDaemon = true }.start()
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF0B0F14))) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                состояние,
                Modifier.weight(1f),
                color = Color(0xFFD7E3EF),
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The view needs focus before the input method will attach to it, so requestFocus
            // comes before showSoftInput.
            TextButton(onClick = {
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                веб?.requestFocus()
                imm.showSoftInput(веб, InputMethodManager.SHOW_IMPLICIT)
            }) { Text("Клавиатура") }
            TextButton(onClick = { activity?.finish() }) {
                Text("Закрыть")
            }
        }
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = false
                    settings.builtInZoomControls = false
                    settings.displayZoomControls = false
                    settings.defaultTextEncodingName = "UTF-8"
                    setBackgroundColor(AndroidColor.parseColor("#0B0F14"))
                    isFocusable = true
                    isFocusableInTouchMode = true
                    settings.safeBrowsingEnabled = false
                    // Methods marked @JavascriptInterface are called on a WebView background
                    // thread, not the UI thread. send and resize therefore act directly from
                    // there, while ready posts before touching начать.
                    addJavascriptInterface(object {
                        @JavascriptInterface
                        fun log(текст: String) {
                            ЖурналТерминала.добавить(ctx, "из терминала: $текст")
                        }
                        @JavascriptInterface
                        fun send(б64: String) {
                            // Write failures are swallowed, so a dropped connection does not raise
                            // an error back into the page's JavaScript call.
                            runCatching { сессия.послать(Base64.decode(б64, Base64.DEFAULT)) }
                        }

                        @JavascriptInterface
                        fun resize(c: Int, r: Int) {
                            // Keeps the latest grid so that a connection started later opens with
                            // the right size, and then resizes the remote terminal.
                            колонок = c
                            строк = r
                            сессия.размер(c, r)
                        }

                        @JavascriptInterface
                        fun ready(c: Int, r: Int) {
                            ЖурналТерминала.добавить(ctx, "терминал на экране готов: $c колонок, $r строк")
                            веб?.post {
                                колонок = c
                                строк = r
                                начать()
                            }
                        }
                    }, "Android")
                    webViewClient = WebViewClient()
                    loadUrl("file:///android_asset/xterm/term.html")
                    // веб becomes non-null only here, so output arriving before this point is
                    // dropped by вТерминал.
                    веб = this
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Ctrl state lives in the page via set_ctrl, with $ctrl interpolated as true or
            // false. Kotlin keeps the flag only to highlight the button.
            КнопкаКлавиатуры("Ctrl", ctrl) {
                ctrl = !ctrl
                веб?.evaluateJavascript("set_ctrl($ctrl);", null)
            }
            последовательности.forEach { (label, seq) ->
                КнопкаКлавиатуры(label) { послать(seq) }
            }
        }
    }
}

@Composable
private fun КнопкаКлавиатуры(подпись: String, selected: Boolean = false, нажатие: () -> Unit) {
    // selected changes only the background shade. Because clickable comes before padding in the
    // modifier chain, the padded area is tappable too.
    Surface(
        color = if (selected) Color(0xFF2A3B4D) else Color(0xFF16202B),
        shape = RoundedCornerShape(8.dp),
    ) {
        Text(
            подпись,
            Modifier
                .clickable(onClick = нажатие)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = Color(0xFFBFD2E4),
            style = MaterialTheme.typography.labelMedium,
            fontFamily = FontFamily.Monospace,
        )
    }
}

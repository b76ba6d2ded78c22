/*
 * Holds the text-entry dialogs: a generic one-line prompt, the new SSH server form, and a server
 * password prompt built on the generic one. Each keeps its field text in remembered local state
 * and hands it out only when the confirm button is pressed. Cancelling or dismissing calls the
 * cancel callback with nothing. Closing is left to the caller, which stops composing the dialog.
 */
package online.sybevo.diski

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Окно ввода одной строки. [скрыть] прячет ввод (пароли); [ключ] отличает, для чего окно,
 * чтобы введённое для одного не осталось в окне для другого.
 */
@Composable
fun ВводСтроки(
    заголовок: String,
    подпись: String,
    начальное: String,
    наОтмену: () -> Unit,
    наГотово: (String) -> Unit,
    скрыть: Boolean = false,
    ключ: String = "",
) {
    // The text resets to начальное whenever ключ or заголовок changes, so a dialog slot reused for
    // another disk starts fresh; with both unchanged, edits survive recomposition.
    var текст by remember(ключ, заголовок) { mutableStateOf(начальное) }
    // Pressing outside the dialog or going back counts as cancel.
    AlertDialog(
        onDismissRequest = наОтмену,
        confirmButton = { TextButton(onClick = { наГотово(текст) }) { DoneButtonContent(this) } },
        dismissButton = { TextButton(onClick = наОтмену) { CancelTextButtonContent(this) } },
        title = { Text(заголовок) },
        text = {
            OutlinedTextField(текст, { текст = it }, label = { Text(подпись) }, singleLine = true,
                visualTransformation = if (скрыть) PasswordVisualTransformation() else VisualTransformation.None)
        }
    )
}

/** Новый SSH-сервер: название, адрес, порт (22), пользователь и пароль. */
@Composable
fun ДиалогНовогоСервера(наОтмену: () -> Unit,
                        наГотово: (ДанныеСервера, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    // The port is kept as text. On confirm it is trimmed and parsed, and anything that is not a
    // number, such as "abc" or an empty field, becomes 22.
    var port by remember { mutableStateOf("22") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // All text fields are trimmed on confirm except the password, which is passed exactly as
    // typed.
    AlertDialog(
        onDismissRequest = наОтмену,
        confirmButton = {
            Button(onClick = {
                наГотово(ДанныеСервера(name.trim(), host.trim(), port.trim().toIntOrNull() ?: 22, user.trim()), password)
            }) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = наОтмену) { Text("Отмена") } },
        title = { Text("Новый сервер SSH") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(name, { name = it }, label = { Text("Название") }, singleLine = true)
                OutlinedTextField(host, { host = it }, label = { Text("Адрес") }, singleLine = true)
                OutlinedTextField(port, { port = it }, label = { Text("Порт") }, singleLine = true)
                OutlinedTextField(user, { user = it }, label = { Text("Пользователь") }, singleLine = true)
                OutlinedTextField(password, { password = it }, label = { Text("Пароль") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
        }
    )
}

/** Пароль сервера, который ещё не сохранён: спрашивается один раз перед первым входом. */
@Composable
fun ДиалогПароляСервера(сервер: ДанныеСервера, наОтмену: () -> Unit, наГотово: (String) -> Unit) {
    // Reuses the one-line prompt with hidden input and an empty start. The server's ключ keys the
    // remembered text, so typing for one server is not carried over to the next.
    ВводСтроки("Пароль для ${сервер.подпись}", "Пароль (${сервер.куда})", "", наОтмену, наГотово, true, сервер.ключ)
}

/*
 * Sets up the app's root: a Material theme around a full-screen surface that hosts Поверхность,
 * where all sections, dialogs and the lock live. ЭкранЗамка is the locked-state screen; it only
 * draws and hands the button press to its caller, which in Поверхность starts the system
 * fingerprint or PIN confirmation.
 */
package online.sybevo.diski

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Приложение целиком: тема и поверхность с разделами. */
@Composable
fun DiskiApp() {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Поверхность()
        }
    }
}

/** Экран замка: приложение закрыто, [открыть] просит систему подтвердить владельца телефона. */
@Composable
fun ЭкранЗамка(открыть: () -> Unit) {
    // Children are spaced 16dp apart, and the whole group is centred both vertically and
    // horizontally inside the 24dp padding.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.primary)
        Text("Мои диски", style = MaterialTheme.typography.titleLarge)
        Text("Вход по отпечатку или паролю телефона", style = MaterialTheme.typography.bodyMedium)
        // The button has no unlock logic of its own; everything happens in the callback.
        Button(onClick = открыть) { OpenButtonContent(this) }
    }
}

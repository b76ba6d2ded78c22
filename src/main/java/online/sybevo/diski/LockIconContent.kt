/*
 * Draws a lock icon whose content description and tint follow locked: primary colour when true,
 * onSurfaceVariant when false, so one glyph shows both states.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class LockIconContent(
    private val locked: Boolean,
) : @Composable (() -> Unit) {


    @Composable
    override fun invoke() {

        Icon(Icons.Default.Lock, contentDescription = if (locked) "Снять пароль с папки" else "Закрыть папку паролем", tint = if (locked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)


    }
}

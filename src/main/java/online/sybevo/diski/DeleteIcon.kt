/*
 * Draws the filled delete Material icon with the Russian content description "Удалить", meaning
 * "Delete", for accessibility services.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object DeleteIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Delete, "Удалить")
    }
}

/*
 * Draws the filled refresh Material icon with the Russian content description "Обновить", meaning
 * "Refresh", for accessibility services.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object RefreshIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Refresh, "Обновить")
    }
}

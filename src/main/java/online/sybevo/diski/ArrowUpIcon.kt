/*
 * Draws the filled upward-arrow Material icon with the Russian content description "Вверх",
 * meaning "Up", for accessibility services.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ArrowUpIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.ArrowUpward, "Вверх")
    }
}

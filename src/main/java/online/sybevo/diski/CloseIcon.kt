/*
 * Draws the filled close Material icon; its Russian content description "К местам" means "to
 * places", not "close".
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object CloseIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Close, "К местам")
    }
}

/*
 * Draws the filled content-copy Material icon, described in Russian as copying into the other
 * panel for accessibility services.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object CopyIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.ContentCopy, "Копировать в другую панель")
    }
}

/*
 * Draws the filled drive-file-move Material icon, described in Russian as moving into the other
 * panel for accessibility services.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MoveIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.DriveFileMove, "Перенести в другую панель")
    }
}

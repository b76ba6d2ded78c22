/*
 * Draws the filled edit Material icon; its Russian content description "Переименовать" means
 * "Rename" rather than a general "Edit".
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object EditIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Edit, "Переименовать")
    }
}

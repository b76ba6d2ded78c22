/*
 * Draws the filled info Material icon; its Russian content description "Свойства" means
 * "Properties" for accessibility services.
 */
package online.sybevo.diski

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object InfoIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Info, "Свойства")
    }
}

/*
 * Draws one menu row for a Порядок option: a 16 dp check icon only when it equals the panel's
 * current порядок, then a fixed gap and the option's подпись.
 */
package online.sybevo.diski

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckedItemContent(
    private val activeState: Панель,
    private val option: Порядок,
) : @Composable ((RowScope) -> Unit) {


    @Composable
    override fun invoke(scope: RowScope) = with(scope) {

        if (activeState.порядок == option) {
            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
        }
        // The gap is drawn with or without the icon, so an unchecked label starts 16 dp further
        // left than a checked one.
        Spacer(Modifier.width(6.dp))
        Text(option.подпись)


    }
}

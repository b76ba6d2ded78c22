/*
 * Menu row label that follows the panel's обратно flag, adding a check mark to the same text when
 * it is true.
 */
package online.sybevo.diski

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReverseOrderContent(
    private val activeState: Панель,
) : @Composable ((RowScope) -> Unit) {


    @Composable
    override fun invoke(scope: RowScope) = with(scope) {

        Text(if (activeState.обратно) "Обратный порядок ✓" else "Обратный порядок")


    }
}

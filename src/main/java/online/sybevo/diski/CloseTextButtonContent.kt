/*
 * Shows the Russian label "Закрыть" ("Close"); its RowScope parameter matches the receiver type of
 * Material button content lambdas.
 */
package online.sybevo.diski

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CloseTextButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Закрыть")
    }
}

package online.sybevo.diski

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class DiskListContent(
    private val activePanel: Панель,
    private val disks: List<Сеть>,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val dialogOpen: MutableState<Boolean>,
    private val diskAction: MutableState<String>
) {
    @Composable operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Выделено: ${activePanel.выделено.size}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (disks.isEmpty()) Text("Список дисков пуст — добавь диск в разделе «Места».", style = MaterialTheme.typography.bodySmall)
            disks.forEach { share ->
                // Drive letter from a share name ending in "X$"
                val letter = Regex("""([A-Za-z])\$$""").find(share.имя)?.groupValues?.getOrNull(1)?.uppercase() ?: "?"
                // Falls back to the share name when метка is empty, so no row is left unlabeled.
                val label = share.метка.ifEmpty { share.имя }
                Text(
                    "Диск $letter:  —  $label",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectDisk(scope, activePanel, share, onMessage, dialogOpen, diskAction) }
                        .padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    private fun selectDisk(scope: CoroutineScope, activePanel: Панель, disk: Сеть, onMessage: (String) -> Unit, dialogOpen: MutableState<Boolean>, diskAction: MutableState<String>) {
        // The dialog closes first, before the copy call is started.
        dialogOpen.value = false
        // The picked disk is the target at an empty path; the flag is true only for "перенести".
        скопироватьВыделенное(scope, activePanel, Панель(disk, ""), diskAction.value == "перенести", onMessage)
    }
}

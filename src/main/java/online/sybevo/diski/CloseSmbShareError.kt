package online.sybevo.diski

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the dialog of a disk that did not open; created inside Проводник, it captures the scope,
// the panel, the network and both states.
internal fun closeSmbShareError(
    scope: CoroutineScope,
    panel: Панель,
    disk: Сеть,
    onMessage: (Any?) -> Unit,
    diskName: MutableState<String?>,
    alertShown: MutableState<Boolean?>
): () -> Unit = {
    scope.launch {
        // The write runs in a coroutine on scope, so a cancelled scope leaves alertShown unchanged.
        alertShown.value = false
    }
}

package online.sybevo.diski

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Action created inside Проводник; it captures the scope, the panel, the network and both states.
internal fun showLoadSmbShareError(
    scope: CoroutineScope,
    panelModel: Панель,
    storage: Сеть,
    callback: (Any?) -> Unit,
    navShareData: MutableState<String?>,
    hideAlert: MutableState<Boolean?>
): () -> Unit = {
    scope.launch {
        // The write runs in a coroutine on scope, so a cancelled scope leaves hideAlert unchanged.
        hideAlert.value = false
    }
}

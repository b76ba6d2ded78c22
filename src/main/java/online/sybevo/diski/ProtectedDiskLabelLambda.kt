package online.sybevo.diski

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Подпись пункта меню защиты диска паролем. */
internal class ProtectedDiskLabelLambda(
    private val locked: Boolean,
) : Function2<Composer, Int, Unit> {
    /**
     * When locked is true the item offers to remove the password, otherwise to set one. The flag
     * is fixed at construction, so a new state needs a new instance.
     */
    private val label: @Composable () -> Unit = {
        Text(if (locked) "Снять пароль с диска" else "Закрыть диск паролем")
    }

    // На JVM компонуемая лямбда принимает Composer и флаги изменений дополнительными аргументами.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (label as (Composer, Int) -> Unit)(composer, changed)
    }
}

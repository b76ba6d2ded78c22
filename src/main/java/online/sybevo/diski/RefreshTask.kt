/*
 * Suspending wrapper that calls the panel's обновить when invoked.
 */
package online.sybevo.diski

internal class RefreshTask(
    private val activeState: Панель,
) : suspend () -> Unit {


    override suspend fun invoke() {

        activeState.обновить()


    }
}

/*
 * Runs the update check in the background, ignoring any exception it throws, and always reports
 * success.
 */
package online.sybevo.diski

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Фоновая проверка обновлений. */
class UpdateWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): ListenableWorker.Result {
        runCatching { Updater.check(applicationContext, false) }
        return ListenableWorker.Result.success()
    }
}

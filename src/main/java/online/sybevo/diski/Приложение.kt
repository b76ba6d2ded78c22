package online.sybevo.diski

import android.app.Application

/** Инициализация процесса: контекст и версия для Службы, запуск СлужбыУправления. */
class Приложение : Application() {
    override fun onCreate() {
        super.onCreate()
        Служба.ПРИЛОЖЕНИЕ = this
        // versionName can be null, and the lookup can throw. Both cases give an empty string, so
        // startup still continues.
        val ver = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
        Служба.ИМЯ_ВЕРСИИ = ver
        СлужбаУправления.включить(this)
    }
}

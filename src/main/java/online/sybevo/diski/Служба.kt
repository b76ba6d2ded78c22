package online.sybevo.diski

import android.content.Context

/** Общее для процесса: контекст приложения и имя версии, которые задают Приложение и MainActivity. */
object Служба {
    lateinit var ПРИЛОЖЕНИЕ: Context
    var ИМЯ_ВЕРСИИ: String = ""

    @Volatile var запущена = false
        private set

    /** Отмечает службы процесса запущенными; без заданного контекста берёт контекст приложения. */
    fun запустить(ctx: Context) {
        if (!::ПРИЛОЖЕНИЕ.isInitialized) ПРИЛОЖЕНИЕ = ctx.applicationContext
        запущена = true
    }
}

/** Управление приложением: включается при старте процесса (Приложение) и экрана (MainActivity). */
object СлужбаУправления {
    @Volatile var включена = false
        private set

    @Suppress("UNUSED_PARAMETER")
    fun включить(ctx: Context) {
        включена = true
    }
}

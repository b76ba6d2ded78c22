// Stand-in for the terminal's page under Robolectric, whose WebView runs no JavaScript: it plays the
// part of assets/xterm/term.html. Once the page (found among the app's assets) loads, it calls
// Android.ready; it runs the scripts that the screen evaluates (term_write: the text it shows,
// term_fit: Android.resize, set_ctrl); набрать() is typing on it: Android.send, with Ctrl applied
// while it is set. Registered for the runs and tests in src/test/resources/robolectric.properties.
package online.sybevo.diski.stubs

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class СтраницаТерминала : ShadowWebView() {
    companion object {
        /** The page that loaded last. */
        @Volatile var открытая: СтраницаТерминала? = null
        const val КОЛОНОК = 80
        const val СТРОК = 24
    }

    @field:RealObject private lateinit var вид: WebView
    private val экран = StringBuffer()
    @Volatile private var ctrl = false

    /** What the terminal shows so far. */
    val показано: String get() = экран.toString()

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val страница = url.removePrefix("file:///android_asset/")
        if (runCatching { вид.context.assets.open(страница).close() }.isFailure) return
        открытая = this
        // A page loads after loadUrl returns.
        Handler(Looper.getMainLooper()).post { мост("ready", КОЛОНОК, СТРОК) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Regex("""term_write\('([^']*)'\)""").find(script)?.let {
            экран.append(String(Base64.decode(it.groupValues[1], Base64.DEFAULT), Charsets.UTF_8))
        }
        Regex("""set_ctrl\((true|false)\)""").find(script)?.let { ctrl = it.groupValues[1] == "true" }
        if ("term_fit" in script) мост("resize", КОЛОНОК, СТРОК)
    }

    /** Typing on the page. */
    fun набрать(текст: String) {
        val знак = текст.singleOrNull()?.uppercaseChar()
        val ввод = if (ctrl && знак != null && знак in '@'..'_') (знак.code - 64).toChar().toString() else текст
        мост("send", Base64.encodeToString(ввод.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
    }

    private fun мост(метод: String, vararg аргументы: Any) {
        val объект = getJavascriptInterface("Android") ?: return
        объект.javaClass.methods.first { it.name == метод }.apply { isAccessible = true }.invoke(объект, *аргументы)
    }
}

/*
 * Keeps the app current from a JSON manifest. start enqueues a periodic WorkManager job and
 * registers lifecycle callbacks that check on each resume and again every 20 seconds while an
 * activity stays resumed. Each check fetches the manifest and compares its versionCode with the
 * build's. A newer APK is downloaded to the cache, its optional SHA-256 and its signing
 * certificates are verified, and then the installer is launched or a notification is posted. The
 * busy flag makes overlapping checks return false at once, and offered stops the same version
 * being handed over twice.
 */
package online.sybevo.diski

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object Updater {

    /**
     * Relative "apk" entries in the manifest are resolved against this URL's folder by resolveUrl.
     */
    private const val MANIFEST_URL =
        "https://updates.example/obnovleniya/diski/manifest.json"
    private const val NOTE_CHANNEL = "updates"
    private const val NOTE_ID = 4243

    /**
     * Cleared in check's finally, so a check that throws does not block later ones.
     */
    @Volatile private var busy = false
    /**
     * Kept in memory only, so after a process restart the same newer version can be offered again.
     */
    @Volatile private var offered = 0      // последняя версия, о которой уже сказали (не долбим повторно)
    private var registered = false
    private var greeted = false
    /**
     * Holds the runnable now scheduled on UI, and null while polling is stopped.
     */
    private var polling: Runnable? = null
    private val UI = Handler(Looper.getMainLooper())
    private const val STEP_MS = 20_000L

    /** Включает обновления одной строкой: сайд-лоад + fallback (WorkManager) + живой опрос + приветствие. */
    fun start(activity: Activity) {
        // Runs before the registration guard, so every call enqueues the job; KEEP leaves an
        // existing job untouched.
        schedulePeriodic(activity)                       // фоновый fallback
        val app = activity.application ?: return
        // Without this guard a second call would add a second set of callbacks and double the
        // checks on each resume.
        if (registered) return
        registered = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                if (!greeted) {
                    greeted = true
                    Toast.makeText(a, "Сборка 2.21", Toast.LENGTH_SHORT).show()
                }
                checkAsync(a, installNow = true)         // открыли — сразу проверяем
                startPolling(a)                          // и живём в «наготове»
            }
            // Removing the pending poll here means checks repeat only while some activity is
            // resumed.
            override fun onActivityPaused(a: Activity) { stopPolling() }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /** Раз в 20 сек проверяет появилась ли обновка. При загрузке сам предложит установить. */
    private fun startPolling(activity: Activity) {
        // A resume before any pause keeps the running loop, which still holds the activity it was
        // started with.
        if (polling != null) return
        val r = object : Runnable {
            override fun run() {
                checkAsync(activity, installNow = true)
                // stopPolling nulls the field, so a run already under way sees another value and
                // does not post itself again.
                if (polling === this) UI.postDelayed(this, STEP_MS)   // если остановили — не продолжаем
            }
        }
        polling = r
        UI.postDelayed(r, STEP_MS)
    }

    private fun stopPolling() {
        polling?.let { UI.removeCallbacks(it) }
        polling = null
    }

    /** Фоновая проверка раз в 15 мин (на случай если приложение не открывали). */
    private fun schedulePeriodic(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<UpdateWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "diski-update", ExistingPeriodicWorkPolicy.KEEP, req
        )
    }

    /** Асинхронно: проверяет манифест, при новой версии скачивает APK.
     *  installNow=true → сразу ставит; иначе — показывает уведомление. */
    fun checkAsync(ctx: Context, installNow: Boolean) {
        Thread {
            // Any exception, such as an HTTP error status during download, is swallowed here;
            // check's finally has already reset busy.
            runCatching { check(ctx, installNow) }
        }.start()
    }

    /** Возвращает true если апдейт подготовлен/запущен. */
    fun check(ctx: Context, installNow: Boolean): Boolean {
        // The test and the set happen under one lock, so of two concurrent callers only one
        // proceeds.
        synchronized(this) { if (busy) return false; busy = true }
        try {
            val m = fetchJson(MANIFEST_URL) ?: return false
            val ver = m.optInt("versionCode", 0)
            // For example, manifest 57 against build 56 goes on, while 56 or a missing field (read
            // as 0) returns false.
            if (ver <= BuildConfig.VERSION_CODE) return false     // не новее — молчим
            // Only the last offered version is compared: once 58 is offered, 58 is skipped but 59
            // goes through.
            if (ver == offered) return false                      // уже предлагали эту версию
            val apkUrl = resolveUrl(m.optString("apk")) ?: return false
            val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
            val apk = File(dir, "diski-$ver.apk")
            download(apkUrl, apk)

            // проверка целостности, если задана
            val want = m.optString("sha256", "").lowercase()
            // The expected hash is lowercased to match sha256's lowercase hex output; an absent or
            // empty field skips this check.
            if (want.isNotEmpty() && sha256(apk) != want) return false
            // пакет должен быть нашим и подписан тем же ключом
            if (!sameSigner(ctx, apk)) return false

            // Set only after every check passes, so a rejected download stays eligible on the next
            // attempt.
            offered = ver
            if (installNow) {
                installIntent(ctx, apk)?.let { intent ->
                    Handler(Looper.getMainLooper()).post {
                        runCatching {
                            Toast.makeText(ctx, "Пришла новая версия — ставлю", Toast.LENGTH_SHORT).show()
                            ctx.startActivity(intent)
                        }
                    }
                }
            } else {
                // Uses the numeric code as text when versionName is absent.
                notifyReady(ctx, m.optString("versionName", ver.toString()), apk)
            }
            return true
        } finally {
            busy = false
        }
    }

    // ---- сеть ----------------------------------------------------------------

    private fun resolveUrl(apk: String): String? {
        if (apk.isEmpty()) return null
        if (apk.startsWith("http")) return apk
        // Example: "diski-58.apk" becomes the manifest's folder followed by "/diski-58.apk".
        val base = MANIFEST_URL.substringBeforeLast('/') + "/"
        return base + apk
    }

    private fun fetchJson(url: String): JSONObject? = runCatching {
        // A parse failure, a network error or an error status all end up as null through
        // runCatching.
        JSONObject(httpGet(resolveUrl(url) ?: return null))
    }.getOrNull()

    private fun httpGet(url: String): String {
        var u = URL(url)
        // Allows up to five requests, following one redirect each; URL(u, loc) resolves a relative
        // Location against the current URL.
        repeat(5) {
            val c = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
            }
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: return ""
                c.disconnect()
                u = URL(u, loc)
                return@repeat
            }
            // For status codes of 400 and above, HttpURLConnection throws here instead of
            // returning a body; the connection is let go either way.
            return try { c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } } finally { c.disconnect() }
        }
        // Reached after five redirects in a row; the empty body then fails parsing in fetchJson.
        return ""
    }

    private fun download(url: String, to: File) {
        var u = URL(url)
        repeat(5) {
            val c = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 60000; instanceFollowRedirects = false
            }
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: return
                c.disconnect()
                u = URL(u, loc)
                return@repeat
            }
            // c.inputStream is read before the file is opened, so an error status throws without
            // touching the file.
            try { c.inputStream.use { input -> to.outputStream().use { out -> input.copyTo(out) } } } finally { c.disconnect() }
            return
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(65536)
            while (true) { val n = ins.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    @Suppress("DEPRECATION")
    private fun sameSigner(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        // Reads the downloaded archive without installing it; null means the archive could not be
        // parsed, and the update is refused.
        val theirs = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (theirs.packageName != ctx.packageName) return false
        val ours = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
        // Certificates are compared as sets of their string forms, so order does not matter, and
        // an empty set never matches.
        val a = theirs.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
        val b = ours.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
        return a.isNotEmpty() && a == b
    }

    // ---- установка / уведомление ----------------------------------------------

    private fun installIntent(ctx: Context, apk: File): Intent? {
        if (!apk.exists()) return null
        // getUriForFile throws unless a FileProvider with this authority has paths that cover the
        // file.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updater", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-activity context start the installer, and the read grant lets
            // the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // форсим известный системный установщик
        val res = ctx.packageManager.queryIntentActivities(intent, 0)
        // Prefers a package whose name contains "packageinstaller", ignoring case, then any system
        // app; with neither, the intent stays implicit.
        val installer = res.firstOrNull { it.activityInfo.packageName.contains("packageinstaller", true) }
            ?: res.firstOrNull { ((it.activityInfo.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM) != 0 }
        installer?.let { intent.component = ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
        return intent
    }

    private fun notifyReady(ctx: Context, version: String, apk: File) {
        val install = installIntent(ctx, apk) ?: return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(NOTE_CHANNEL, "Обновления", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updated with the
        // newest intent.
        val pi = PendingIntent.getActivity(
            ctx, 0, install, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(ctx, NOTE_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Мои диски: готова версия $version")
            .setContentText("Нажмите, чтобы установить")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The fixed ID replaces an earlier update notification instead of adding another.
        nm.notify(NOTE_ID, notif)
    }
}

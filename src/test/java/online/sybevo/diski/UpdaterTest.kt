/*
 * Tests updates served by СерверОбновлений from a temporary folder. The helper выпуск writes the
 * manifest.json that the server reads, along with an APK copied from target/updates. The first
 * test starts the app with build 36 on offer and checks three things: an install intent is sent
 * for a content URI, the greeting toast appears only once across two starts, and the unique
 * "diski-update" work is queued. The second test feeds Updater.check releases that are not newer,
 * have a bad hash, come from another signer or belong to another package. It then runs
 * UpdateWorker on a good release and expects one notification.
 */
package online.sybevo.diski

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.Futures
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import online.sybevo.diski.stubs.Хост
import online.sybevo.diski.stubs.СерверОбновлений
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Обновления с сервера обновлений (стенд на этой машине, тот же адрес, что у телефона). */
@RunWith(AndroidJUnit4::class)
class UpdaterTest {
    @get:Rule val compose = правилоЭкрана()
    @get:Rule val папки = TemporaryFolder()
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var выпуски: File
    private lateinit var сервер: СерверОбновлений

    @Before fun сервер() {
        // Releases live under obnovleniya/diski inside the root that the server is given.
        выпуски = File(папки.root, "obnovleniya/diski").apply { mkdirs() }
        сервер = СерверОбновлений(папки.root)
    }

    @After fun завершить() {
        Хост.завершить()
        сервер.close()
    }

    /** Манифест сервера: версия [версия], APK [apk] (из build/updates.sh), его SHA-256 или [хеш]. */
    private fun выпуск(версия: Int, apk: String = "good", хеш: String? = null) {
        // Overwrite is on, so each call replaces any APK of the same version; the file is named
        // diski-<version>.apk.
        val файл = File("target/updates/$apk.apk").copyTo(File(выпуски, "diski-$версия.apk"), true)
        // Each of the 32 digest bytes becomes two lowercase hex digits, for 64 characters in all.
        val sha = MessageDigest.getInstance("SHA-256").digest(файл.readBytes()).joinToString("") { "%02x".format(it) }
        File(выпуски, "manifest.json").writeText(JSONObject().put("versionCode", версия).put("versionName", "2.22")
            .put("apk", файл.name).put("sha256", хеш ?: sha).toString())
    }

    @Test
    fun theStartGreetsOnceSchedulesTheCheckAndInstallsANewerBuild() {
        выпуск(36)
        Хост.запуститьПриложение()
        compose.ждать { shadowOf(ctx).peekNextStartedActivity() != null }
        val установка = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, установка.action)
        assertEquals("application/vnd.android.package-archive", установка.type)
        // The APK is offered through the updater provider's updates/ path, and the intent is given
        // read permission on that URI.
        assertEquals("content://online.sybevo.diski.updater/updates/diski-36.apk", установка.data.toString())
        assertTrue(установка.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(ShadowToast.showedToast("Сборка 2.21"))

        // Records the toast count before the second start, so that the greeting is shown to have
        // appeared only once.
        val тостов = ShadowToast.shownToastCount()
        Хост.снова()
        compose.waitForIdle()
        assertEquals(тостов, ShadowToast.shownToastCount())
        // single() also checks that exactly one work entry exists under this unique name.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("diski-update").get().single().state)
    }

    @Test
    fun onlyANewerIntactBuildOfThisAppBySameSignerIsTakenAndTheWorkerNotifies() {
        Хост.запуститьПроцесс()
        выпуск(35)
        // Version 35 is refused, while version 36 is accepted at the end.
        assertFalse(Updater.check(ctx, false))
        // Sixty-four zeros cannot match the copied file's digest, so the build is refused despite
        // its higher version.
        выпуск(36, хеш = "0".repeat(64))
        assertFalse(Updater.check(ctx, false))
        for (чужой in listOf("other-signer", "other-package")) {
            выпуск(36, чужой)
            assertFalse(чужой, Updater.check(ctx, false))
        }
        выпуск(36)
        val фон = Executors.newSingleThreadExecutor()
        // Builds the worker's parameters by hand on a single-thread executor; the progress and
        // foreground updaters are no-ops that return completed futures.
        val параметры = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            фон, Dispatchers.Default, WorkManagerTaskExecutor(фон), WorkManager.getInstance(ctx).configuration.workerFactory,
            { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() })
        assertEquals(ListenableWorker.Result.success(), UpdateWorker(ctx, параметры).doWork())
        val уведомление = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title carries the versionName "2.22" taken from the manifest.
        assertEquals("Мои диски: готова версия 2.22", shadowOf(уведомление).contentTitle)
    }
}

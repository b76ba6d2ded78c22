/*
 * Shows one entry of a place full-screen. An effect keyed on the place label and the entry name
 * loads data on the IO dispatcher into a single `content` slot, which ends up holding a Bitmap, a
 * String or a cached File. It also fills an error string and an optional subtitle file. The body
 * then picks a viewer by the runtime type of `content`: a zoomable image, monospaced text, an
 * ExoPlayer for video and sound, or a centred message. A File result also adds a header button
 * that hands the file to another app through FileProvider.
 */
package online.sybevo.diski

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.Lucide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `наЗакрыть` is called both by the system back gesture and by the header's back button, so
 * leaving the screen always goes through the caller.
 */
@Composable
fun ПросмотрФайла(место: Место, запись: Запись, наЗакрыть: () -> Unit) {
    val ctx = LocalContext.current
    BackHandler { наЗакрыть() }
    val kind = запись.вид
    // An empty string means no error; any non-empty value takes precedence over `content` when the
    // body chooses what to render.
    var error by remember { mutableStateOf("") }
    // Готовое представление для рендера: Bitmap, String или File.
    var content by remember { mutableStateOf<Any?>(null) }
    var subtitleFile by remember { mutableStateOf<File?>(null) }

    // Only the label and the name restart loading, so switching from "Диск|a.mp4" to "Диск|b.mp4"
    // cancels the old load and starts a new one.
    val key = "${место.подпись}|${запись.имя}"
    LaunchedEffect(key) {
        // Clearing all three values first makes the spinner show instead of the previous entry's
        // result while the new one loads.
        error = ""
        content = null; subtitleFile = null
        withContext(Dispatchers.IO) {
            try {
                // Sound and the other kinds go through loadPreview: sound is cached for the player,
                // the others are cached and handed to a system app.
                when (kind) {
                    // The whole stream is read into memory before decoding; a null decode is
                    // turned into an exception, which the catch below turns into the error text.
                    Вид.КАРТИНКА -> место.источник.читать(соединить(место.путь, запись.имя)).use { inp ->
                        val bytes = inp.readBytes()
                        content = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            ?: kotlin.error("не удалось декодировать изображение")
                    }
                    Вид.ТЕКСТ -> место.источник.читать(соединить(место.путь, запись.имя)).use { inp ->
                        val raw = inp.readBytes()
                        // Only the first 524288 bytes are decoded. A 600000-byte file shows that
                        // prefix plus the size note, while a 100-byte file is shown whole with no
                        // suffix.
                        content = raw.take(512 * 1024)
                            .toByteArray().toString(Charsets.UTF_8) +
                            if (raw.size > 512 * 1024) "\n\n…(файл большой, показаны первые 512 КБ)" else ""
                    }
                    Вид.ВИДЕО -> {
                        // Видео отдаём плееру как файл, скопированный в кэш.
                        val video = Операции.вКэш(ctx, место, запись)
                        // Подхватить соседний .srt для русских субтитров до запуска плеера.
                        subtitleFile = рядомЛежащиеСубтитры(ctx, место, запись)
                        // `content` is set after `subtitleFile` because VideoPlayer sets up its
                        // media item once per file path, so subtitles found later would not reach
                        // the player.
                        content = video
                    }
                    else -> {
                        // These are local holders passed to loadPreview; their values after the
                        // call are copied into the screen state.
                        val готово = mutableStateOf<Any?>(null)
                        val ошибка = mutableStateOf("")
                        val субтитры = mutableStateOf<File?>(null)
                        loadPreview(kind, место, запись, ctx, ошибка, готово, субтитры)
                        subtitleFile = субтитры.value
                        content = готово.value
                        error = ошибка.value
                    }
                }
            } catch (e: Throwable) {
                // An exception with no message shows its class's simple name instead.
                error = e.message ?: e.javaClass.simpleName
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(onClick = наЗакрыть) { Icon(Lucide.ArrowLeft, null) }
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                Text(запись.имя, maxLines = 2, style = MaterialTheme.typography.titleSmall)
                Text("${место.подпись} · ${размерСтрокой(запись.размер)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Для видео, звука и отданного системе — кнопка «открыть системным».
            if (content is File) {
                IconButton(onClick = {
                    отдатьСистеме(ctx, content as File, mimeПоИмени(запись.имя))
                }) { Icon(Lucide.ExternalLink, "в системном") }
            }
        }

        when {
            // The order matters: error first, then loading, then the viewer chosen by type.
            error.isNotEmpty() -> CenteredText("Ошибка: $error")
            content == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(10.dp))
                    Text("Открываю…", style = MaterialTheme.typography.bodySmall)
                }
            }
            content is Bitmap -> ZoomableImage(content as Bitmap)
            content is String -> TextViewer(content as String)
            // A File for any other kind falls through to "Нечего показать", though the header
            // still offers to open it externally.
            content is File && (kind == Вид.ВИДЕО || kind == Вид.ЗВУК) -> VideoPlayer(content as File, subtitleFile)
            else -> CenteredText("Нечего показать")
        }
    }
}

// ---- Image ----

@Composable
private fun ZoomableImage(bmp: Bitmap) {
    // Zoom and pan live only as long as this viewer, so opening another image starts at scale 1
    // with no offset.
    var scale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }
    Box(Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale, scaleY = scale,
                    translationX = offsetX, translationY = offsetY,
                )
                .pointerInput(Unit) {
                    // The key is Unit, so the gesture handler is installed once and reads the
                    // current state through the delegated vars.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(0.5f, 8f)
                        // The pan accumulates in pixels with no bound.
                        offsetX += pan.x; offsetY += pan.y
                    }
                },
        )
    }
}

// ---- Text ----

@Composable
private fun TextViewer(content: String) {
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = content, fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall)
    }
}

// ---- Video (ExoPlayer in compose PlayerView) ----

@Composable
private fun VideoPlayer(file: File, subtitles: File?) {
    val ctx = LocalContext.current
    // A new path builds a new player; the effect below is keyed the same way, so each player it
    // builds is released by that effect.
    val player = remember(file.absolutePath) { ExoPlayer.Builder(ctx).build() }
    DisposableEffect(file.absolutePath) {
        val localUri = Uri.fromFile(file)
        val builder = MediaItem.Builder().setUri(localUri)
        // The subtitle track is added only if the file is still on disk when the media item is
        // built.
        if (subtitles != null && subtitles.exists()) {
            val subUri = Uri.fromFile(subtitles)
            builder.setSubtitleConfigurations(listOf(
                MediaItem.SubtitleConfiguration.Builder(subUri)
                    .setMimeType("application/x-subrip")
                    .setLanguage("ru")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            ))
        }
        player.setMediaItem(builder.build())
        player.prepare()
        player.playWhenReady = true
        // Runs when the path changes or the viewer leaves composition, freeing the player's
        // decoders.
        onDispose { player.release() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center) {
        // The factory runs once per view, so the player is attached only when the PlayerView is
        // created.
        AndroidView({ ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = true
            }
        }, Modifier.fillMaxSize())
    }
}

/**
 * Tries three names in order and stops at the first one that exists. For "film.mkv" the order is
 * film.srt, film.rus.srt, film.ru.srt; a name with no dot keeps the whole name as its base. The
 * file found is copied into the download folder under filesDir.
 */
internal fun рядомЛежащиеСубтитры(ctx: Context, place: Место,
                                  entry: Запись): File? {
    val base = entry.имя.substringBeforeLast('.')
    val candidates = listOf("$base.srt", "$base.rus.srt", "$base.ru.srt")
    for (cand in candidates) {
        val path = соединить(place.путь, cand)
        // If the existence check throws, the candidate counts as absent and the next one is tried.
        if (runCatching { place.источник.существует(path) }.getOrDefault(false)) {
            // Returns on the first existing candidate even if copying it fails, in which case the
            // result is null and later names are not tried.
            return runCatching {
                val dir = File(ctx.filesDir, "download").apply { mkdirs() }
                val out = File(dir, cand)
                // Rejects names whose canonical path resolves outside the download folder, for
                // example ones containing "../". The failed require becomes null through
                // runCatching.
                require(out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    "недопустимое имя файла субтитров"
                }
                place.источник.читать(path).use { inp ->
                    out.outputStream().use { inp.copyTo(it) }
                }
                out
            }.getOrNull()
        }
    }
    return null
}

/**
 * Builds a content URI through the FileProvider whose authority is the package name plus
 * ".updater", so the file must lie under a path that provider exposes. Any failure, including a
 * missing handler app, is dropped by runCatching. NEW_TASK allows starting from a non-activity
 * context, and the read grant lets the receiving app open the URI.
 */
fun отдатьСистеме(ctx: Context, файл: File, mime: String) {
    runCatching {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updater", файл)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}

/**
 * Shared by the error message and the "Нечего показать" fallback.
 */
@Composable
private fun CenteredText(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center)
    }
}

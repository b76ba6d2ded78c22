package online.sybevo.diski

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Отпускает ExoPlayer, когда эффект выходит из композиции. */
class PlayerReleaseEffect(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * Runs once, when the effect leaves composition. The player must not be used after this.
     */
    override fun dispose() = player.release()
}

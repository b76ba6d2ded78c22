package online.sybevo.diski

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Повторный вызов [placesScreen] с захваченными аргументами при перекомпоновке. */
internal class PlacesScreenLambda(
    private val sources: List<Источник>,
    private val favourites: List<Pair<String, String>>,
    private val status: String,
    private val open: (Источник, String) -> Unit,
    private val addFolder: () -> Unit,
    private val addDisk: () -> Unit,
    private val diskPassword: (Источник) -> Unit,
    private val removeFolder: (Источник) -> Unit,
    private val removeDisk: (Источник) -> Unit,
    private val removeFavourite: (Pair<String, String>) -> Unit,
    private val lockOn: Boolean,
    private val setLock: (Boolean) -> Unit,
    private val protectedPlaces: List<Pair<String, String>>,
    private val protectDisk: (Источник) -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call repeats the original call with the captured values; only the Composer and the
     * change flags come from the caller.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Arguments are passed by position, and diskPassword, removeFolder, removeDisk and
        // protectDisk share one type, so a swap among them would still compile.
        placesScreen(sources, favourites, status, open, addFolder, addDisk, diskPassword, removeFolder, removeDisk, removeFavourite, lockOn, setLock, protectedPlaces, protectDisk, `$changed`, `$changed1`, `$default`, composer, changed)
    }
}

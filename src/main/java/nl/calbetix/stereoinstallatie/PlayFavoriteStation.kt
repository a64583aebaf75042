/*
 * Starts a favorite on the NA8005. If the device accepts it, the UI state is set at once without
 * waiting for a status query: the source label, the amplifier flag, the active favorite (also
 * cached), a lock deadline and the station name in nowPlaying. After that it pauses briefly and
 * then fetches the real now-playing state. On failure only an error message is shown.
 */
package nl.calbetix.stereoinstallatie

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.FavoriteStation
import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.NowPlaying
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

internal suspend fun playFavoriteStation(
    station: FavoriteStation,
    context: Context,
    na8005: Na8005Controller,
    selectedDevice: MutableState<String>,
    pm8003On: MutableState<Boolean>,
    activeFavoritePosition: MutableState<Int?>,
    activeFavoriteLockUntil: MutableLongState,
    nowPlaying: MutableState<NowPlaying>,
    message: MutableState<String>,
    scope: CoroutineScope,
    pm8003: Pm8003Controller,
    marantzConnected: MutableState<Boolean>,
    isActuallyPlaying: MutableState<Boolean>
) {
    val ok = withContext(Dispatchers.IO) { na8005.playFavorite(station.position) }
    if (ok) {
        selectedDevice.value = "NA8005 · Internet Radio"
        pm8003On.value = true
        activeFavoritePosition.value = station.position
        saveCachedActiveFavoritePosition(context, station.position)
        // This stores an absolute deadline rather than a duration: for example, a clock of
        // 1,000,000 ms gives 1,012,000, twelve seconds ahead.
        activeFavoriteLockUntil.longValue = System.currentTimeMillis() + 12_000L
        // Because copy is called with one positional argument, only the first constructor property
        // of NowPlaying is replaced and the others keep their current values.
        nowPlaying.value = nowPlaying.value.copy(station.name)
    }
    message.value = if (ok) station.name else "Station starten mislukt"
    if (ok) {
        // For the 1.5 s before the real status is loaded, the values set above stay on screen.
        delay(1500L)
        loadNowPlaying(scope, na8005, context, pm8003, marantzConnected, isActuallyPlaying, nowPlaying, selectedDevice, pm8003On)
    }
}

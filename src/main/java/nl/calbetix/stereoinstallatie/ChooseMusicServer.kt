/*
 * Switches the NA8005 to its music server source on the IO dispatcher and updates the shared
 * Compose states when that succeeds. The outcome is always reported in the message state. After a
 * successful switch it pauses briefly and starts a now-playing reload with the same states.
 */
package nl.calbetix.stereoinstallatie

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.NowPlaying
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

private suspend fun chooseMusicServer(
    na8005: Na8005Controller,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    pm8003On: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    pm8003: Pm8003Controller,
    marantzConnected: MutableState<Boolean>,
    isActuallyPlaying: MutableState<Boolean>,
    nowPlaying: MutableState<NowPlaying>
) {
    val ok = withContext(Dispatchers.IO) { na8005.selectMusicServer() }
    if (ok) {
        selectedDevice.value = "NA8005 · Muziekserver"
        // Unlike the internet radio path, a successful switch here also clears the active favorite
        // position.
        activeFavoritePosition.value = null
        pm8003On.value = true
    }
    // Failure leaves the device name, favorite position and amplifier flag untouched; only this
    // text changes.
    message.value = if (ok) "Muziekserver / NAS geselecteerd" else "Muziekserver selecteren mislukt"
    if (ok) {
        // Same 700 ms pause as for internet radio before the now-playing reload.
        delay(700)
        loadNowPlaying(
            scope = scope,
            na8005 = na8005,
            context = context,
            pm8003 = pm8003,
            marantzConnected = marantzConnected,
            isActuallyPlaying = isActuallyPlaying,
            nowPlaying = nowPlaying,
            selectedDevice = selectedDevice,
            pm8003On = pm8003On
        )
    }
}

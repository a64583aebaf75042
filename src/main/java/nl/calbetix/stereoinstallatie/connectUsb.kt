/*
 * Switches the NA8005 to its USB input and updates the shared Compose state to match. The switch
 * runs on the IO dispatcher. On success the selected device, favorite position and amplifier flag
 * are set. A status message is shown either way, and after 700 ms the now-playing data is
 * reloaded.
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

private suspend fun connectUsb(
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
    val ok = withContext(Dispatchers.IO) { selectUsbOnIo(na8005) }
    if (ok) {
        selectedDevice.value = "NA8005 · USB"
        // USB is not a favorite, so no favorite position stays marked.
        activeFavoritePosition.value = null
        pm8003On.value = true
    }
    message.value = if (ok) "USB geselecteerd" else "USB selecteren mislukt"
    if (ok) {
        delay(700)
        loadNowPlaying(scope, na8005, context, pm8003, marantzConnected, isActuallyPlaying, nowPlaying, selectedDevice, pm8003On)
    }
}

/*
 * Switches the NA8005 to its music-server input and mirrors the outcome in shared Compose state.
 * The controller call runs on the IO dispatcher. On success it updates the selected-device label,
 * the favorite position and the pm8003On flag. A result message is written either way, and after a
 * 700 ms pause loadNowPlaying receives the same state holders.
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

suspend fun selectMusicServerSource(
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
    nowPlaying: MutableState<NowPlaying>,
) {
    // Suspends the caller until selectMusicServer finishes on the IO dispatcher, and its Boolean
    // result decides every later branch.
    val success = withContext(Dispatchers.IO) {
        na8005.selectMusicServer()
    }

    // On failure none of these three states change, so the previous selection stays shown.
    if (success) {
        selectedDevice.value = "NA8005 · Muziekserver"
        activeFavoritePosition.value = null
        pm8003On.value = true
    }

    message.value = if (success) {
        "Muziekserver geselecteerd"
    } else {
        "Muziekserver selecteren mislukt"
    }

    if (success) {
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
            pm8003On = pm8003On,
        )
    }
}

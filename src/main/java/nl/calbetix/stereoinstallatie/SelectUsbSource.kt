/*
 * Switches the NA8005 to its USB input and reflects the result in the shared Compose state holders
 * passed in. The controller call runs on the IO dispatcher, and the result message is set either
 * way. Only a successful switch updates the selected-device label, clears the active favorite,
 * sets pm8003On and, after a 700 ms suspending pause, calls loadNowPlaying.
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

suspend fun selectUsbSource(
    scope: CoroutineScope,
    na8005: Na8005Controller,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    pm8003On: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    pm8003: Pm8003Controller,
    marantzConnected: MutableState<Boolean>,
    isActuallyPlaying: MutableState<Boolean>,
    nowPlaying: MutableState<NowPlaying>,
) {
    val success = withContext(Dispatchers.IO) {
        na8005.selectUsb()
    }

    if (success) {
        selectedDevice.value = "NA8005 · USB"
        activeFavoritePosition.value = null
        pm8003On.value = true
    }

    message.value = if (success) {
        "USB geselecteerd"
    } else {
        "USB selecteren mislukt"
    }

    // delay suspends rather than blocks, and if the coroutine is cancelled during the pause,
    // loadNowPlaying is not called.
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

/*
 * Selects the NA8005 USB-DAC input and reports the result through the message state; after a
 * successful switch it updates the source label and power flag, then reloads now-playing data.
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

internal suspend fun selectUsbDacSource(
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
    // The IO dispatcher keeps the controller call off the caller's thread. Every state change
    // below depends on the Boolean this call returns.
    val ok = withContext(Dispatchers.IO) { na8005.selectUsbDac() }

    if (ok) {
        selectedDevice.value = "NA8005 · USB-DAC"
        activeFavoritePosition.value = null
        // Set to true on success without querying the amplifier, so this flag reflects only the
        // assumed power state.
        pm8003On.value = true
    }

    message.value =
        if (ok) {
            "USB-DAC geselecteerd"
        } else {
            "USB-DAC selecteren mislukt"
        }

    if (ok) {
        // The 700 ms pause runs only on success, so a failed switch never triggers loadNowPlaying.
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

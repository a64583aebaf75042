/*
 * Switches the NA8005 to its optical digital input. When the switch succeeds, it records the new
 * source in shared Compose state and then reloads now-playing data through loadNowPlaying.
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

internal suspend fun selectOpticalSource(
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
    // Runs the controller call on the IO dispatcher. A false result leaves the selected device,
    // favorite and power states as they were.
    val ok = withContext(Dispatchers.IO) { na8005.selectOptical() }

    if (ok) {
        selectedDevice.value = "NA8005 · Optisch"
        // Any previously active favorite is unmarked, because the optical input is now the source
        // shown.
        activeFavoritePosition.value = null
        pm8003On.value = true
    }

    message.value =
        if (ok) {
            "Digitaal optisch geselecteerd"
        } else {
            "Optisch selecteren mislukt"
        }

    if (ok) {
        // The reload starts only after this 700 ms pause. Because delay suspends rather than
        // blocks, other coroutines keep running meanwhile.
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

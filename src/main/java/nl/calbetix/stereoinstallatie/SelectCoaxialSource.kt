/*
 * Switches the NA8005 to its coaxial digital input; only when the controller reports success are
 * the shared Compose states updated and playback details reloaded through loadNowPlaying.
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

internal suspend fun selectCoaxialSource(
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
    // The controller call runs on the IO dispatcher so the caller's thread is not held, and its
    // Boolean result decides every later branch.
    val ok = withContext(Dispatchers.IO) { na8005.selectCoaxial() }

    if (ok) {
        selectedDevice.value = "NA8005 · Coax"
        // Cleared so that no favorite position stays marked while coax is the selected source.
        activeFavoritePosition.value = null
        pm8003On.value = true
    }

    message.value =
        if (ok) {
            "Digitale coax geselecteerd"
        } else {
            "Coax selecteren mislukt"
        }

    if (ok) {
        // Suspends for 700 ms before the reload. On failure, only the message changes and no
        // reload runs.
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

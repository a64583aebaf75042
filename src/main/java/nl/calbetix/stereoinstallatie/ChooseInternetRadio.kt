/*
 * Switches the NA8005 to internet radio without blocking the caller, then copies the outcome into
 * shared Compose states. Only when the switch succeeds does it pause and start a now-playing
 * reload that is handed the same states.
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

private suspend fun chooseInternetRadio(
    na8005: Na8005Controller,
    selectedDevice: MutableState<String>,
    pm8003On: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    pm8003: Pm8003Controller,
    marantzConnected: MutableState<Boolean>,
    isActuallyPlaying: MutableState<Boolean>,
    nowPlaying: MutableState<NowPlaying>
) {
    // The device call runs on the IO dispatcher, and its Boolean result decides every later step.
    val ok = withContext(Dispatchers.IO) { na8005.selectInternetRadio() }
    if (ok) {
        selectedDevice.value = "NA8005 · Internet Radio"
        // A successful source switch also marks the amplifier as on.
        pm8003On.value = true
    }
    // The message is set on both outcomes, so a failure still produces visible text while the
    // other states keep their old values.
    message.value = if (ok) "Internet Radio geselecteerd" else "Internet Radio selecteren mislukt"
    if (ok) {
        // Waits 700 ms before the reload. On failure no reload happens.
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

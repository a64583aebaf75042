/*
 * Switches the NA8005 to Internet Radio on the IO dispatcher and then updates shared Compose
 * state. On success it records the source, flags the PM8003 as on, opens the radio tab, waits and
 * reloads now-playing. The status message is set either way.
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

/**
 * Selecteert Internet Radio op de NA8005 en laadt bij succes de huidige weergave.
 */
suspend fun selectInternetRadioAction(
    scope: CoroutineScope,
    na8005: Na8005Controller,
    selectedDevice: MutableState<String>,
    pm8003On: MutableState<Boolean>,
    message: MutableState<String>,
    selectedTab: MutableState<AppTab>,
    context: Context,
    pm8003: Pm8003Controller,
    marantzConnected: MutableState<Boolean>,
    isActuallyPlaying: MutableState<Boolean>,
    nowPlaying: MutableState<NowPlaying>
) {
    // Runs off the main thread; a false result skips every state change except the message.
    val ok = withContext(Dispatchers.IO) { na8005.selectInternetRadio() }
    if (ok) {
        selectedDevice.value = "NA8005 · Internet Radio"
        // Only sets a local flag; no command is sent to the PM8003 here.
        pm8003On.value = true
    }
    message.value = if (ok) "Internet Radio geselecteerd" else "Internet Radio selecteren mislukt"
    if (ok) {
        selectedTab.value = AppTab.RADIO
        // Korte pauze zodat de speler tijd heeft om over te schakelen
        delay(700)
        // Reached only on success, after the 700 ms pause.
        loadNowPlaying(
            scope,
            na8005,
            context,
            pm8003,
            marantzConnected,
            isActuallyPlaying,
            nowPlaying,
            selectedDevice,
            pm8003On
        )
    }
}

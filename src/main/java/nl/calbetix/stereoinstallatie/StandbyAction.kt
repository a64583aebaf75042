package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

/**
 * Zet de PM8003 in stand-by en wist bij succes de bron en de actieve favoriet.
 */
suspend fun standbyAction(
    pm8003: Pm8003Controller,
    pm8003On: MutableState<Boolean>,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    message: MutableState<String>
) {
    // The controller call runs on Dispatchers.IO, off the calling thread.
    val ok = withContext(Dispatchers.IO) { pm8003.standby() }
    // On failure the power, source and favorite states all keep their values; only the message
    // changes.
    if (ok) {
        pm8003On.value = false
        selectedDevice.value = "Geen"
        activeFavoritePosition.value = null
    }
    message.value = if (ok) "PM8003 stand-by uitgevoerd" else "PM8003 stand-by mislukt"
}

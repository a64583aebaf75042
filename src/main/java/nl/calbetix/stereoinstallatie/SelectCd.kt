/*
 * Selects the CD input through the controller on the IO dispatcher, then updates Compose state:
 * power, source and favorite only on success, the message always.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

suspend fun selectCd(
    pm8003: Pm8003Controller,
    pm8003On: MutableState<Boolean>,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    message: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) { pm8003.selectCd() }
    if (ok) {
        pm8003On.value = true
        selectedDevice.value = "CD"
        // With the favorite position cleared, no favorite stays marked active after a direct
        // source switch.
        activeFavoritePosition.value = null
    }
    message.value = if (ok) "CD geselecteerd" else "CD selecteren mislukt"
}

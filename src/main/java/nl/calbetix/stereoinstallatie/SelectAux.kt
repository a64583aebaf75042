/*
 * Switches the amplifier to AUX and mirrors the result into Compose state; the controller call
 * runs on the IO dispatcher and the message is set either way.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

suspend fun selectAux(
    pm8003: Pm8003Controller,
    pm8003On: MutableState<Boolean>,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    message: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) { pm8003.selectAux() }
    // On failure, the power, source and favorite state keep their old values.
    if (ok) {
        pm8003On.value = true
        selectedDevice.value = "AUX"
        activeFavoritePosition.value = null
    }
    message.value = if (ok) "AUX geselecteerd" else "AUX selecteren mislukt"
}

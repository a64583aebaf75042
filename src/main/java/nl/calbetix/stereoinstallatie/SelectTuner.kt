/*
 * Selects the Tuner input on the IO dispatcher; on success it marks the amplifier on, records
 * "Tuner" as the source and drops any active favorite.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

suspend fun selectTuner(
    pm8003: Pm8003Controller,
    pm8003On: MutableState<Boolean>,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    message: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) { pm8003.selectTuner() }
    if (ok) {
        pm8003On.value = true
        selectedDevice.value = "Tuner"
        activeFavoritePosition.value = null
    }
    // The message is written on both outcomes, so a failure is reported too.
    message.value = if (ok) "Tuner geselecteerd" else "Tuner selecteren mislukt"
}

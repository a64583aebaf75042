/*
 * Selects the Phono input on the IO dispatcher and writes the result into the Compose state
 * objects the caller passes in.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

suspend fun selectPhono(
    pm8003: Pm8003Controller,
    pm8003On: MutableState<Boolean>,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    message: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) { pm8003.selectPhono() }
    // A successful select also marks the amplifier as on, without a separate power query.
    if (ok) {
        pm8003On.value = true
        selectedDevice.value = "Phono"
        activeFavoritePosition.value = null
    }
    message.value = if (ok) "Phono geselecteerd" else "Phono selecteren mislukt"
}

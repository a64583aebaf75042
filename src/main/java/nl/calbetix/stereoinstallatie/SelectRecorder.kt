/*
 * Selects the recorder through the PM8003 on the IO dispatcher. When that returns true, it marks
 * the amplifier on, shows Recorder as the source and clears the favorite position.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

internal suspend fun selectRecorder(
    pm8003: Pm8003Controller,
    pm8003On: MutableState<Boolean>,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    message: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) { selectRecorderOk(pm8003) }
    if (ok) {
        pm8003On.value = true
        selectedDevice.value = "Recorder"
        activeFavoritePosition.value = null
    }
    // Unlike the NA8005 sources, no now-playing reload follows.
    message.value = if (ok) "Recorder geselecteerd" else "Recorder selecteren mislukt"
}

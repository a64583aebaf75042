package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

/**
 * Zet de PM8003 aan.
 *
 * Stuurt pm8003.powerOn() en zet bij succes pm8003On op true.
 */
suspend fun powerOnAction(
    pm8003: Pm8003Controller,
    pm8003On: MutableState<Boolean>,
    message: MutableState<String>
) {
    // The controller call runs on Dispatchers.IO so the calling thread is not blocked while
    // waiting.
    val ok = withContext(Dispatchers.IO) { pm8003.powerOn() }
    // On failure pm8003On keeps its previous value.
    if (ok) pm8003On.value = true
    message.value = if (ok) "PM8003 aan uitgevoerd" else "PM8003 aan mislukt"
}

/*
 * Puts the PM8003 and then the NA8005 into standby on the IO dispatcher, then updates the shared
 * Compose state.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

class StandbySequence(
    private val pm8003: Pm8003Controller,
    private val na8005: Na8005Controller,
    private val pm8003On: MutableState<Boolean>,
    private val selectedDevice: MutableState<String>,
    private val activeFavoritePosition: MutableState<Int?>,
    private val message: MutableState<String>
) {
    suspend operator fun invoke() {
        val pmOk = withContext(Dispatchers.IO) { StandbyPm8003(pm8003)() }
        val naOk = withContext(Dispatchers.IO) { StandbyNa8005(na8005)() }

        // Only the PM8003 outcome clears the on flag, the selected device and the active favorite.
        // A failed NA8005 standby changes only the message.
        if (pmOk) {
            pm8003On.value = false
            selectedDevice.value = "Geen"
            activeFavoritePosition.value = null
        }
        // The message reports success only when both devices answered.
        message.value = if (naOk && pmOk) "Alles uit" else "Niet alles reageerde"
    }
}

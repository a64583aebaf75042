/*
 * Powers on the NA8005 and then the PM8003, making each call on the IO dispatcher. It writes the
 * outcomes into shared Compose state that the caller supplies. Both power-on calls run even if the
 * first one fails.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.NowPlaying
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

class PowerOnSequence(
    private val na8005: Na8005Controller,
    private val pm8003: Pm8003Controller,
    private val pm8003On: MutableState<Boolean>,
    private val selectedDevice: MutableState<String>,
    private val nowPlaying: MutableState<NowPlaying>,
    private val message: MutableState<String>
) {
    suspend operator fun invoke() {
        // The calls run one after the other, not in parallel: the PM8003 call starts only after
        // this one returns.
        val naOk = withContext(Dispatchers.IO) { PowerOnNa8005(na8005)() }
        val pmOk = withContext(Dispatchers.IO) { PowerOnPm8003(pm8003)() }
        if (pmOk) pm8003On.value = true
        if (naOk) {
            selectedDevice.value = "NA8005 · Internet Radio"
            // Poll until the streamer reports something that is playing
            var attempt = 1
            // attempt runs from 1 through 6, so there are at most six polls and about 9 s of
            // delays. Each result is published even when it is empty.
            while (attempt < 7) {
                delay(1500L)
                val np = withContext(Dispatchers.IO) { NowPlayingFetch(na8005)() }
                nowPlaying.value = np
                val hasContent = np.station.isNotBlank() || np.artist.isNotBlank() || np.title.isNotBlank()
                if (hasContent) break
                attempt++
            }
        }
        message.value = if (naOk && pmOk) "Alles aan" else "Niet alles reageerde"
    }
}

/*
 * Reads the NA8005 status once, off the main thread, and copies it into the shared Compose states.
 * An unreachable device updates marantzConnected alone, so the last known track, play flag and
 * source stay on screen.
 */
package nl.calbetix.stereoinstallatie

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.NowPlaying
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

/**
 * Reads the NA8005's status in [scope]. Only an answer from the NA8005 changes what plays, the
 * source and the PM8003 state; marantzConnected follows whether it answered.
 */
@Suppress("UNUSED_PARAMETER")
internal fun loadNowPlaying(
    scope: CoroutineScope,
    na8005: Na8005Controller,
    context: Context,
    pm8003: Pm8003Controller,
    marantzConnected: MutableState<Boolean>,
    isActuallyPlaying: MutableState<Boolean>,
    nowPlaying: MutableState<NowPlaying>,
    selectedDevice: MutableState<String>,
    pm8003On: MutableState<Boolean>
) {
    scope.launch {
        val status = withContext(Dispatchers.IO) { readStatusFast(na8005) }
        marantzConnected.value = status.reachable
        if (!status.reachable) return@launch
        // From here on the device answered. Nothing in this function clears pm8003On: a status
        // that isn't playing leaves it as it was.
        nowPlaying.value = status.nowPlaying
        isActuallyPlaying.value = status.isPlaying
        // A blank source keeps the previous label. Otherwise source "Internet Radio" becomes
        // "NA8005 · Internet Radio", which the Start tab shows after "Bron: ".
        if (status.source.isNotBlank()) selectedDevice.value = "NA8005 · ${status.source}"
        // Sound only reaches the room through the PM8003.
        if (status.isPlaying) pm8003On.value = true
    }
}

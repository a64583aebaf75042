/*
 * Callable wrapper that returns the NA8005 controller's current NowPlaying directly.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.NowPlaying

class NowPlayingFetch(private val na8005: Na8005Controller) {
    operator fun invoke(): NowPlaying = na8005.getNowPlaying()
}

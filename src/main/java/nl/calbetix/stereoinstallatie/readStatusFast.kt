package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.Na8005Status

/**
 * The status read that loadNowPlaying uses; it makes no dispatcher switch itself.
 */
internal suspend fun readStatusFast(na8005: Na8005Controller): Na8005Status = na8005.getStatusFast()

package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.Na8005Status

/**
 * File-private, so the same name in readStatusFastSecond.kt does not clash.
 */
private suspend fun readStatusFast(na8005: Na8005Controller): Na8005Status = na8005.getStatusFast()

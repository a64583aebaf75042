package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.Na8005Status

/**
 * File-private, so sharing its name with readStatusFast.kt causes no clash.
 */
private suspend fun readStatusFast(na8005: Na8005Controller): Na8005Status = na8005.getStatusFast()

/*
 * Reads the fast NA8005 status, the same call readStatusFast makes, without switching dispatcher.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.Na8005Status

private suspend fun refreshReadStatus(na8005: Na8005Controller): Na8005Status = na8005.getStatusFast()

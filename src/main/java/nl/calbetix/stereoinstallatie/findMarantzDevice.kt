/*
 * Passes on the controller's Marantz lookup, whose result may be null.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller

internal suspend fun findMarantzDevice(na8005: Na8005Controller): String? = na8005.findMarantz()

/*
 * Tells the NA8005 to select USB; connectUsb supplies the IO dispatcher around this call.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller

internal suspend fun selectUsbOnIo(na8005: Na8005Controller): Boolean = na8005.selectUsb()

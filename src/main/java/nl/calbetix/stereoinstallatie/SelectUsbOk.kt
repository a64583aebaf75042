/*
 * Passes the NA8005's USB selection result straight through as a Boolean success flag.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller

fun selectUsbOk(na8005: Na8005Controller): Boolean = na8005.selectUsb()

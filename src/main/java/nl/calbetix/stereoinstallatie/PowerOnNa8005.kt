/*
 * Callable that asks the NA8005 controller to power on, returning success.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Na8005Controller

class PowerOnNa8005(private val na8005: Na8005Controller) {
    operator fun invoke(): Boolean = na8005.powerOn()
}

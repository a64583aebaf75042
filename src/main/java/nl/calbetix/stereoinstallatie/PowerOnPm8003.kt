/*
 * Callable that asks the PM8003 controller to power on, returning success.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Pm8003Controller

class PowerOnPm8003(private val pm8003: Pm8003Controller) {
    operator fun invoke(): Boolean = pm8003.powerOn()
}

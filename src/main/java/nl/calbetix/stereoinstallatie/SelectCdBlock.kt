/*
 * Asks the PM8003 controller to select CD and returns its success flag.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Pm8003Controller

fun selectCdBlock(pm8003: Pm8003Controller): Boolean {
    return pm8003.selectCd()
}

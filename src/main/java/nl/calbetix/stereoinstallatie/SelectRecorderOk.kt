/*
 * Returns the controller's recorder-select result, without switching dispatcher or updating UI
 * state.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.Pm8003Controller

suspend fun selectRecorderOk(pm8003: Pm8003Controller): Boolean =
    pm8003.selectRecorder()

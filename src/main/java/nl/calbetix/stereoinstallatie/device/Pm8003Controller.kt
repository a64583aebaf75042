/*
 * Sends the PM8003's power and input commands as fixed codes through the NA8005's HTTP
 * direct-command path. Each method returns sendGet's Boolean result unchanged.
 */
package nl.calbetix.stereoinstallatie.device

/**
 * PM8003-bediening. De versterker heeft geen eigen netwerkpoort; hij hangt aan de
 * afstandsbedieningslijn van de NA8005, dus elk commando gaat via diens HTTP-bediening.
 */
class Pm8003Controller(private val na8005: Na8005Controller) {
    fun powerOn(): Boolean = direct("PWON")

    fun standby(): Boolean = direct("PWSTANDBY")

    fun selectTuner(): Boolean = direct("SITUNER")

    fun selectAux(): Boolean = direct("SIAUX")

    fun selectCd(): Boolean = direct("SICD")

    fun selectPhono(): Boolean = direct("SIPHONO")

    fun selectRecorder(): Boolean = direct("SIRECORDER")

    /**
     * The code becomes the query string; for example, selectCd sends SICD.
     */
    private fun direct(command: String): Boolean =
        na8005.sendGet("/goform/formiPhoneAppDirect.xml?$command")
}

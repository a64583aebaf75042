/*
 * Holds the station, artist and title read from the NA8005 status.
 */
package nl.calbetix.stereoinstallatie.device

data class NowPlaying(
    val station: String,
    val artist: String,
    val title: String
)

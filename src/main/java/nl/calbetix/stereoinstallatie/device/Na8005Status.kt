package nl.calbetix.stereoinstallatie.device

/**
 * What [Na8005Controller.getStatusFast] read: whether the NA8005 answered, its normalized source,
 * what plays and whether it really plays.
 */
data class Na8005Status(
    val reachable: Boolean,
    val source: String,
    val nowPlaying: NowPlaying,
    val isPlaying: Boolean
)

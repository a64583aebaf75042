/*
 * Immutable pair of a favorite station's position and its name; equality compares both fields.
 */
package nl.calbetix.stereoinstallatie.device

data class FavoriteStation(
    val position: Int,
    val name: String
)

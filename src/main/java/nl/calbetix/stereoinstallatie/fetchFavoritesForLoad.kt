/*
 * Returns the NA8005 favorite stations exactly as the controller gives them, with no dispatcher
 * switch or filtering.
 */
package nl.calbetix.stereoinstallatie

import nl.calbetix.stereoinstallatie.device.FavoriteStation
import nl.calbetix.stereoinstallatie.device.Na8005Controller

internal suspend fun fetchFavoritesForLoad(na8005: Na8005Controller): List<FavoriteStation> = na8005.getFavorites()

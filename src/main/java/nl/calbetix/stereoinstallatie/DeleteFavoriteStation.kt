/*
 * Deletes one favorite from the NA8005 by its position and reports the result in the message
 * state. On success it removes that entry from the in-memory list and alias map, writes the
 * shortened list to the cache, then reloads the favorites from the device. On failure, nothing but
 * the message changes.
 */
package nl.calbetix.stereoinstallatie

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.FavoriteStation
import nl.calbetix.stereoinstallatie.device.Na8005Controller

internal suspend fun deleteFavoriteStation(
    station: FavoriteStation,
    context: Context,
    na8005: Na8005Controller,
    message: MutableState<String>,
    favorites: MutableState<List<FavoriteStation>>,
    favoriteAliases: MutableState<Map<Int, String>>,
    scope: CoroutineScope,
    favoritesLoading: MutableState<Boolean>,
    marantzConnected: MutableState<Boolean>
) {
    val ok = withContext(Dispatchers.IO) { na8005.deleteFavorite(station.position) }
    message.value = if (ok) "${station.name} verwijderd" else "Verwijderen mislukt"
    if (ok) {
        // Matching is by position rather than by name, so every entry with that position is
        // removed, even if two share a name.
        favorites.value = favorites.value.filter { it.position != station.position }
        favoriteAliases.value = favoriteAliases.value - station.position
        // This saves the already filtered list, so the cache matches what is shown without waiting
        // for the reload.
        saveCachedFavorites(context, favorites.value)
        scope.loadFavorites(context, favoritesLoading, na8005, favorites, message, marantzConnected)
    }
}

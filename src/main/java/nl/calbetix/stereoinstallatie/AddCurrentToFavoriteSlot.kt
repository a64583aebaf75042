/*
 * Stores whatever station the NA8005 is currently playing into the given favorites slot and writes
 * a Dutch success or failure text to the message state. Only when the device reports success does
 * it drop that slot's alias and reload the favorites through the given scope.
 */
package nl.calbetix.stereoinstallatie

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.FavoriteStation
import nl.calbetix.stereoinstallatie.device.Na8005Controller

internal suspend fun addCurrentToFavoriteSlot(
    slot: Int,
    na8005: Na8005Controller,
    message: MutableState<String>,
    favoriteAliases: MutableState<Map<Int, String>>,
    scope: CoroutineScope,
    context: Context,
    favoritesLoading: MutableState<Boolean>,
    favorites: MutableState<List<FavoriteStation>>,
    marantzConnected: MutableState<Boolean>
) {
    val ok = withContext(Dispatchers.IO) { na8005.addCurrentToFavorite(slot) }
    message.value = if (ok) "Huidige zender toegevoegd aan slot $slot" else "Toevoegen aan slot $slot mislukt"
    if (ok) {
        // Map minus key returns a new map without this slot, so an alias for slot 3 is dropped and
        // the slot shows its new station; a missing key leaves the map unchanged.
        favoriteAliases.value = favoriteAliases.value - slot
        scope.loadFavorites(context, favoritesLoading, na8005, favorites, message, marantzConnected)
    }
}

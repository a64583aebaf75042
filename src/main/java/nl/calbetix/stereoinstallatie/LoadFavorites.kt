/*
 * Keeps the favorites list in step with the NA8005 and with a SharedPreferences cache.
 * loadFavorites fetches off the main thread, then publishes a non-empty result to the Compose
 * state and to the cache. cachedFavorites and cachedActiveFavoritePosition seed the UI state at
 * start, before any fetch returns. Both values share one preferences file under separate keys.
 */
package nl.calbetix.stereoinstallatie

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.FavoriteStation
import nl.calbetix.stereoinstallatie.device.Na8005Controller

private const val FAVORITES_KEY = "favorites"
private const val ACTIVE_FAVORITE_KEY = "active_favorite_position"

/**
 * Fetches the NA8005's favorites in this scope. An empty answer keeps the list shown (and cached) so far.
 */
internal fun CoroutineScope.loadFavorites(
    context: Context,
    favoritesLoading: MutableState<Boolean>,
    na8005: Na8005Controller,
    favorites: MutableState<List<FavoriteStation>>,
    message: MutableState<String>,
    marantzConnected: MutableState<Boolean>
) {
    launch {
        favoritesLoading.value = true
        // The fetch runs on Dispatchers.IO. The state writes before and after it run back on the
        // scope's own dispatcher.
        val list = withContext(Dispatchers.IO) { fetchFavoritesForLoad(na8005) }
        if (list.isNotEmpty()) {
            favorites.value = list
            saveCachedFavorites(context, list)
            // A non-empty answer shows the NA8005 replied. An empty one leaves marantzConnected as
            // it was rather than setting it false.
            marantzConnected.value = true
        } else {
            message.value = "Geen favorieten ontvangen"
        }
        favoritesLoading.value = false
    }
}

private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

/** One "position<TAB>name" line per favorite. */
internal fun saveCachedFavorites(context: Context, favorites: List<FavoriteStation>) {
    val text = favorites.joinToString("\n") { "${it.position}\t${it.name}" }
    preferences(context).edit().putString(FAVORITES_KEY, text).apply()
}

internal fun cachedFavorites(context: Context): List<FavoriteStation> =
    preferences(context).getString(FAVORITES_KEY, "").orEmpty().lines().mapNotNull { line ->
        val parts = line.split('\t', limit = 2)
        // A line whose text before the first tab isn't a number is dropped, so a missing cache
        // reads as an empty list. "7" with no tab gives position 7 with an empty name, and limit =
        // 2 keeps any later tabs inside the name.
        val position = parts[0].toIntOrNull() ?: return@mapNotNull null
        FavoriteStation(position, parts.getOrElse(1) { "" })
    }

internal fun saveCachedActiveFavoritePosition(context: Context, position: Int) {
    preferences(context).edit().putInt(ACTIVE_FAVORITE_KEY, position).apply()
}

internal fun cachedActiveFavoritePosition(context: Context): Int? =
    preferences(context).getInt(ACTIVE_FAVORITE_KEY, 0).takeIf { it > 0 }

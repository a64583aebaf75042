/*
 * Switches the NA8005 to Spotify, records the outcome in shared Compose state and then opens
 * Spotify on the phone. The source switch and the app launch are independent: the launch is tried
 * whether or not the switch succeeded. The 700 ms pause and loadNowPlaying run only on success.
 * Opening the app falls back from the installed app to a store link and then to a web page.
 */
package nl.calbetix.stereoinstallatie

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.NowPlaying
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

suspend fun selectSpotifySource(
    context: Context,
    scope: CoroutineScope,
    na8005: Na8005Controller,
    selectedDevice: MutableState<String>,
    activeFavoritePosition: MutableState<Int?>,
    pm8003On: MutableState<Boolean>,
    message: MutableState<String>,
    pm8003: Pm8003Controller,
    marantzConnected: MutableState<Boolean>,
    isActuallyPlaying: MutableState<Boolean>,
    nowPlaying: MutableState<NowPlaying>,
) {
    val success = withContext(Dispatchers.IO) {
        na8005.selectSpotify()
    }

    if (success) {
        selectedDevice.value = "NA8005 · Spotify"
        activeFavoritePosition.value = null
        pm8003On.value = true
    }

    message.value = if (success) {
        "Spotify geselecteerd"
    } else {
        "Spotify selecteren mislukt"
    }

    // This launcher intent is limited to the Spotify package. FLAG_ACTIVITY_NEW_TASK is needed
    // because context may not be an Activity, and starting an activity from a non-Activity context
    // without it throws.
    val launchIntent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
        setPackage("com.spotify.music")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    try {
        context.startActivity(launchIntent)
    } catch (_: ActivityNotFoundException) {
        // Reached when no activity in that package answers the launcher intent, so the market URI
        // is tried next.
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.spotify.music")
        )

        try {
            context.startActivity(marketIntent)
        } catch (_: Exception) {
            // Any failure of the market intent, not only a missing store app, falls through to
            // this web address.
            val webIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music")
            )

            context.startActivity(webIntent)
        }
    }

    if (success) {
        delay(700)

        loadNowPlaying(
            scope = scope,
            na8005 = na8005,
            context = context,
            pm8003 = pm8003,
            marantzConnected = marantzConnected,
            isActuallyPlaying = isActuallyPlaying,
            nowPlaying = nowPlaying,
            selectedDevice = selectedDevice,
            pm8003On = pm8003On,
        )
    }
}

/*
 * Builds the whole phone UI as one composable that owns every piece of screen state as remembered
 * MutableState. It hands those states to top-level suspend actions, which write results back and
 * so trigger recomposition. Every action runs in the composition's coroutine scope and reaches the
 * NA8005 through one Na8005Controller; the PM8003 goes through a Pm8003Controller wrapping it. On
 * first composition, refresh rediscovers the device and loads status and favorites, while the
 * cached favorites and cached active slot fill the screen until then. A tab row picks which block
 * of the scrolling column is shown above a shared message line.
 */
package nl.calbetix.stereoinstallatie

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.calbetix.stereoinstallatie.device.FavoriteStation
import nl.calbetix.stereoinstallatie.device.Na8005Controller
import nl.calbetix.stereoinstallatie.device.NowPlaying
import nl.calbetix.stereoinstallatie.device.Pm8003Controller

/**
 * Gold is also the theme's primary colour, so buttons, the selected tab, the active favorite and
 * the message line share it.
 */
internal val Gold = Color(0xFFD4AF37)
internal val White = Color.White
private val Background = Color(0xFF121212)

/** The app's SharedPreferences: the favorites cache and the NA8005 address setting. */
internal const val PREFERENCES_NAME = "stereoinstallatie"

/** Setting: the NA8005's IP address. */
internal const val NA8005_IP_KEY = "na8005_ip"
/**
 * Used when the preferences hold no value under NA8005_IP_KEY at the moment the controller is
 * built.
 */
private const val DEFAULT_NA8005_IP = "192.168.1.40"

/**
 * Needs a Compose host that provides LocalContext. All state lives as long as this composition, so
 * an activity recreation rebuilds everything except the rememberSaveable aliases.
 */
@Composable
fun StereoInstallatieApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once per composition, reading the stored address at that moment. A later change of the
    // setting takes effect only when the composition is created anew, for example after the
    // activity is recreated.
    val na8005 = remember {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        Na8005Controller(preferences.getString(NA8005_IP_KEY, null) ?: DEFAULT_NA8005_IP)
    }
    // Wraps the same controller, so amplifier commands go to whatever address the NA8005
    // controller currently holds.
    val pm8003 = remember { Pm8003Controller(na8005) }
    val selectedTab = remember { mutableStateOf(AppTab.START) }
    val pm8003On = remember { mutableStateOf(false) }
    val selectedDevice = remember { mutableStateOf("Geen") }
    // Null when no positive slot is cached. The favorites state below also starts from the cache,
    // so the Favorieten tab has rows before the first fetch returns.
    val activeFavoritePosition = remember { mutableStateOf(cachedActiveFavoritePosition(context)) }
    // Epoch milliseconds before which the status-driven effect below must leave the active
    // favorite alone; 0 means no lock. This file only reads it and hands it to
    // playFavoriteStation.
    val activeFavoriteLockUntil = remember { mutableLongStateOf(0L) }
    // Blank until the first status read. nowPlayingBlock shows "Geen zender" for a blank station.
    val nowPlaying = remember { mutableStateOf(NowPlaying("", "", "")) }
    val message = remember { mutableStateOf("") }
    // Written by both loaders and shown on the Start tab as connected or not reachable.
    val marantzConnected = remember { mutableStateOf(false) }
    val isActuallyPlaying = remember { mutableStateOf(false) }
    val favorites = remember { mutableStateOf(cachedFavorites(context)) }
    val favoritesLoading = remember { mutableStateOf(false) }
    // rememberSaveable keeps these local names across activity recreation. Keys are slot
    // positions. The rename dialog writes only to this map, so the device keeps its own name,
    // which the rename test checks.
    val favoriteAliases = rememberSaveable { mutableStateOf(mapOf<Int, String>()) }
    // Non-null while the rename dialog is open, holding the favorite being renamed.
    val renaming = remember { mutableStateOf<FavoriteStation?>(null) }

    // Find the NA8005 again (a found address replaces the old one), then read its status and favorites.
    val refresh: () -> Unit = {
        scope.launch {
            // Runs to completion before either loader starts, so both read from whatever address
            // discovery left in the controller.
            withContext(Dispatchers.IO) { findMarantzDevice(na8005) }
            // loadNowPlaying and loadFavorites each launch their own coroutine and return at once.
            // The two reads therefore run concurrently and either may finish first, and both write
            // marantzConnected.
            loadNowPlaying(scope, na8005, context, pm8003, marantzConnected, isActuallyPlaying, nowPlaying, selectedDevice, pm8003On)
            scope.loadFavorites(context, favoritesLoading, na8005, favorites, message, marantzConnected)
        }
    }
    // Keyed on Unit, so it runs once each time this composable enters the composition, including
    // after an activity recreation.
    LaunchedEffect(Unit) { refresh() }
    // Shared by the Radio and Bronnen tabs. It passes selectedTab so the action can switch tabs;
    // the tests expect the Radio tab's search field after using it from Bronnen.
    val internetRadio: () -> Unit = {
        scope.launch {
            selectInternetRadioAction(
                scope, na8005, selectedDevice, pm8003On, message, selectedTab, context,
                pm8003, marantzConnected, isActuallyPlaying, nowPlaying
            )
        }
    }

    // A station that the status names and that is a favorite becomes the active favorite, unless a
    // favorite was just started (activeFavoriteLockUntil).
    LaunchedEffect(nowPlaying.value.station, favorites.value) {
        // Re-runs whenever the station text or the favorites list changes. The lock expiring does
        // not re-run it by itself, so a match after the lock waits for the next change of either
        // key.
        val station = nowPlaying.value.station
        // Names are compared ignoring case, and a blank station never matches. Status station
        // "abc" matches a favorite named "ABC"; with duplicate names, the first in the list wins.
        val match = favorites.value.firstOrNull { station.isNotBlank() && it.name.equals(station, ignoreCase = true) }
        // While the current time is before the lock, a match is ignored, so a just-started
        // favorite stays marked even when the status names another favorite. No match leaves the
        // previous mark in place; it is never cleared here.
        if (match != null && System.currentTimeMillis() >= activeFavoriteLockUntil.longValue) {
            activeFavoritePosition.value = match.position
        }
    }

    // USB, coax, optical and USB-DAC take the same states in the same order.
    fun streamerInput(
        select: suspend (
            CoroutineScope, Na8005Controller, MutableState<String>, MutableState<Int?>, MutableState<Boolean>,
            MutableState<String>, Context, Pm8003Controller, MutableState<Boolean>, MutableState<Boolean>,
            MutableState<NowPlaying>
        ) -> Unit
    ): () -> Unit = {
        scope.launch {
            // The arguments must line up with the parameter order of the selector references.
            // Several share a type, so a swap would still compile: selectedDevice and message are
            // both MutableState<String>, and pm8003On, marantzConnected and isActuallyPlaying are
            // all MutableState<Boolean>.
            select(
                scope, na8005, selectedDevice, activeFavoritePosition, pm8003On, message,
                context, pm8003, marantzConnected, isActuallyPlaying, nowPlaying
            )
        }
    }

    // Shared by the Start and Radio tabs. Reading the states inside the lambda makes whichever tab
    // shows it recompose when the status changes.
    val nowPlayingBlock: @Composable () -> Unit = {
        Text(nowPlaying.value.station.ifBlank { "Geen zender" }, color = Gold)
        Text("Artiest: ${nowPlaying.value.artist}")
        Text("Titel: ${nowPlaying.value.title}")
        Text(if (isActuallyPlaying.value) "Speelt" else "Speelt niet")
    }

    // Dark scheme with Gold as primary. Background fills both the background and surface roles,
    // matching the Surface below.
    MaterialTheme(colorScheme = darkColorScheme(primary = Gold, background = Background, surface = Background)) {
        Surface(Modifier.fillMaxSize(), color = Background, contentColor = White) {
            Column {
                // The index is the enum ordinal, so the declaration order of AppTab decides both
                // tab positions and which one is highlighted. The first test expects Start, Radio,
                // Favorieten, Versterker, Bronnen.
                TabRow(selectedTabIndex = selectedTab.value.ordinal) {
                    AppTab.entries.forEach { tab ->
                        // Without the tab's own text padding, "Favorieten" fits on one line.
                        Tab(
                            selected = selectedTab.value == tab,
                            onClick = { selectedTab.value = tab },
                            selectedContentColor = Gold,
                            unselectedContentColor = White
                        ) {
                            // No content description, since the title text below already labels
                            // the tab.
                            Icon(tab.icon, contentDescription = null, modifier = Modifier.padding(top = 8.dp))
                            Text(tab.title, fontSize = 11.sp, maxLines = 1, modifier = Modifier.padding(vertical = 6.dp))
                        }
                    }
                }
                // Scrolls vertically, so buttons low on a tab may sit off screen. The tests scroll
                // to Vernieuwen before clicking it.
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    when (selectedTab.value) {
                        AppTab.START -> {
                            Text(if (marantzConnected.value) "NA8005 verbonden" else "NA8005 niet bereikbaar")
                            Text("Bron: ${selectedDevice.value}")
                            Text(if (pm8003On.value) "PM8003 aan" else "PM8003 uit")
                            nowPlayingBlock()
                            ActionButton("Alles aan") {
                                // Constructs the sequence with the states it updates and calls it
                                // at once in a new coroutine. Each tap launches its own run, and
                                // nothing here waits for an earlier one.
                                scope.launch { PowerOnSequence(na8005, pm8003, pm8003On, selectedDevice, nowPlaying, message)() }
                            }
                            ActionButton("Alles uit") {
                                // Receives selectedDevice and activeFavoritePosition as well. The
                                // tests expect "Bron: Geen" once it has run.
                                scope.launch { StandbySequence(pm8003, na8005, pm8003On, selectedDevice, activeFavoritePosition, message)() }
                            }
                            // refresh is passed directly as the click handler, so this repeats
                            // discovery and both loads.
                            ActionButton("Vernieuwen", refresh)
                        }
                        AppTab.RADIO -> {
                            nowPlayingBlock()
                            ActionButton("Internet Radio", internetRadio)
                            Column(content = ComposableSingletonsMainActivityKt.radioSearch)
                        }
                        AppTab.FAVORIETEN -> {
                            // The list itself is not cleared before a fetch, so the cached rows
                            // stay visible below this line while loading.
                            if (favoritesLoading.value) Text("Favorieten laden…")
                            // Indexed by slot position so each row looks up its favorite directly.
                            // With duplicate positions, the last one in the list wins.
                            val byPosition = favorites.value.associateBy { it.position }
                            // Slots run from 1 to one past the highest position, so every gap
                            // becomes a free slot and one extra follows the last favorite.
                            // Positions 1, 2, 3 and 5 give rows 1 to 6 with free slots 4 and 6; an
                            // empty list gives only slot 1.
                            for (position in 1..(favorites.value.maxOfOrNull { it.position } ?: 0) + 1) {
                                val station = byPosition[position]
                                if (station == null) {
                                    Row(
                                        Modifier.fillMaxWidth().clickable {
                                            scope.launch {
                                                // Tapping a free slot stores the station playing now
                                                // under that position. The tests see the row filled
                                                // on success and a message naming the slot on
                                                // failure.
                                                addCurrentToFavoriteSlot(
                                                    position, na8005, message, favoriteAliases, scope, context,
                                                    favoritesLoading, favorites, marantzConnected
                                                )
                                            }
                                        }
                                    ) {
                                        Text("$position. ")
                                        ComposableSingletonsMainActivityKt.freeSlotHint(this)
                                    }
                                    continue
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // A local alias, if set, replaces the device's name in the
                                    // label. The tests find rows by this exact "N. name" text.
                                    Text(
                                        "$position. ${favoriteAliases.value[position] ?: station.name}",
                                        color = if (activeFavoritePosition.value == position) Gold else White,
                                        modifier = Modifier.weight(1f).semantics {
                                            // The selected semantics mirrors the gold highlight,
                                            // so tests can check the active row with
                                            // assertIsSelected.
                                            selected = activeFavoritePosition.value == position
                                        }.clickable {
                                            scope.launch {
                                                // Gets the lock state together with the active
                                                // position, so starting a favorite can hold its mark
                                                // against the status effect above.
                                                playFavoriteStation(
                                                    station, context, na8005, selectedDevice, pm8003On,
                                                    activeFavoritePosition, activeFavoriteLockUntil, nowPlaying, message,
                                                    scope, pm8003, marantzConnected, isActuallyPlaying
                                                )
                                            }
                                        }
                                    )
                                    // Opens the rename dialog for this favorite by setting
                                    // renaming.
                                    IconButton(onClick = { renaming.value = station }) {
                                        Icon(Icons.Filled.Edit, contentDescription = "Naam wijzigen $position")
                                    }
                                    IconButton(onClick = {
                                        scope.launch {
                                            // Receives the alias map as well as the list,
                                            // alongside the states a reload needs.
                                            deleteFavoriteStation(
                                                station, context, na8005, message, favorites, favoriteAliases,
                                                scope, favoritesLoading, marantzConnected
                                            )
                                        }
                                    }) {
                                        // Content descriptions carry the slot number, so each
                                        // row's buttons can be told apart.
                                        Icon(Icons.Filled.Delete, contentDescription = "Verwijderen $position")
                                    }
                                }
                            }
                        }
                        AppTab.VERSTERKER -> {
                            // Each amplifier button launches one action with the PM8003 controller
                            // and the states it reports into. Power-on alone gets neither
                            // selectedDevice nor activeFavoritePosition.
                            ActionButton("PM8003 aan") { scope.launch { powerOnAction(pm8003, pm8003On, message) } }
                            ActionButton("PM8003 stand-by") {
                                // Standby and every input selection also get selectedDevice and
                                // activeFavoritePosition to update.
                                scope.launch { standbyAction(pm8003, pm8003On, selectedDevice, activeFavoritePosition, message) }
                            }
                            ActionButton("Tuner") {
                                scope.launch { selectTuner(pm8003, pm8003On, selectedDevice, activeFavoritePosition, message) }
                            }
                            ActionButton("AUX") {
                                scope.launch { selectAux(pm8003, pm8003On, selectedDevice, activeFavoritePosition, message) }
                            }
                            ActionButton("CD") {
                                scope.launch { selectCd(pm8003, pm8003On, selectedDevice, activeFavoritePosition, message) }
                            }
                            ActionButton("Phono") {
                                scope.launch { selectPhono(pm8003, pm8003On, selectedDevice, activeFavoritePosition, message) }
                            }
                            ActionButton("Recorder") {
                                scope.launch { selectRecorder(pm8003, pm8003On, selectedDevice, activeFavoritePosition, message) }
                            }
                        }
                        AppTab.BRONNEN -> {
                            // The same lambda as on the Radio tab.
                            ActionButton("Internet Radio", internetRadio)
                            ActionButton("Muziekserver") {
                                scope.launch {
                                    // Muziekserver and Spotify take their states in their own
                                    // parameter orders, so they are called directly rather than
                                    // through streamerInput.
                                    selectMusicServerSource(
                                        na8005, selectedDevice, activeFavoritePosition, pm8003On, message, scope,
                                        context, pm8003, marantzConnected, isActuallyPlaying, nowPlaying
                                    )
                                }
                            }
                            // Passed as function references. streamerInput turns each into a click
                            // handler with the shared argument order.
                            ActionButton("USB", streamerInput(::selectUsbSource))
                            ActionButton("Spotify") {
                                scope.launch {
                                    selectSpotifySource(
                                        context, scope, na8005, selectedDevice, activeFavoritePosition, pm8003On,
                                        message, pm8003, marantzConnected, isActuallyPlaying, nowPlaying
                                    )
                                }
                            }
                            ActionButton("Coax", streamerInput(::selectCoaxialSource))
                            ActionButton("Optisch", streamerInput(::selectOpticalSource))
                            ActionButton("USB-DAC", streamerInput(::selectUsbDacSource))
                        }
                    }
                    // Shown under every tab. A message that repeats a button's text therefore
                    // appears twice, and the tests wait for a count of 2 in that case.
                    Text(message.value, color = Gold)
                }
            }
        }

        // Composed after the tab column but inside the theme, so it appears over whichever tab is
        // open while renaming is set.
        renaming.value?.let { station ->
            val name = remember(station) { mutableStateOf(favoriteAliases.value[station.position] ?: station.name) }
            // Saving stores the trimmed text as the alias for the slot position and closes the
            // dialog. Dismissing or cancelling only clears renaming, so the typed text is dropped.
            AlertDialog(
                onDismissRequest = { renaming.value = null },
                title = ComposableSingletonsMainActivityKt.renameTitle,
                text = {
                    OutlinedTextField(
                        name.value,
                        { name.value = it },
                        label = ComposableSingletonsMainActivityKt.stationNameLabel
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            favoriteAliases.value = favoriteAliases.value + (station.position to name.value.trim())
                            renaming.value = null
                        },
                        content = ComposableSingletonsMainActivityKt.saveButtonText
                    )
                },
                dismissButton = {
                    TextButton(onClick = { renaming.value = null }, content = ComposableSingletonsMainActivityKt.cancelButtonText)
                }
            )
        }
    }
}

/**
 * Full-width button used for every action on the tabs. The caller's lambda does any launching.
 */
@Composable
private fun ActionButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

/*
 * Drives the real app UI under Robolectric against an Na8005StandIn that records what the app
 * asked of it. The rule chain creates that device object and points the stored NA8005 address at
 * this machine before MainActivity launches, then closes it afterwards. Closing it mid-test makes
 * the app see an unreachable device. Each test clicks by visible text and waits for the resulting
 * message or label. It then checks both the screen and the recorded device state, such as power,
 * source, amplifier input and favorites.
 */
package nl.calbetix.stereoinstallatie

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import nl.calbetix.stereoinstallatie.stubs.Na8005StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StereoInstallatieAppTest {
    /**
     * Created fresh in before() for every test, so changes one test makes don't carry over.
     */
    private lateinit var standIn: Na8005StandIn

    /** Starts the stand-in and points the app's NA8005 setting at it before MainActivity starts. */
    private val device = object : ExternalResource() {
        override fun before() {
            // Favorites are read from stubs/favorites.txt relative to the working directory. The
            // tests expect slots 1, 2, 3 and 5 to be filled.
            standIn = Na8005StandIn(Na8005StandIn.readFavorites(File("stubs/favorites.txt")))
            // commit() writes synchronously, so the address is stored before the activity's first
            // composition reads it.
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(NA8005_IP_KEY, "127.0.0.1").commit()
        }

        // Runs after the compose rule has finished the activity, because that rule is nested
        // inside this one.
        override fun after() = standIn.close()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * With outerRule(device).around(compose), device.before runs before the activity launches and
     * device.after runs after it has been finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    /** [count] 2 where a button bears the same text as the message. */
    private fun waitForText(text: String, count: Int = 1) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size >= count }

    /**
     * onNodeWithText needs exactly one match, so this fails when a label also shows up in the
     * message line.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Collects texts depth-first, a node's own text before its children's. On the unmerged tree
     * each Text is its own node, so the tab titles come first.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    /** Also the README's start command: prints the screen's texts and writes target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp") // a common phone; on a dialog with a text field this size hangs Robolectric
    fun startShowsTabsAndTheStatusOfTheNa8005() {
        // Set before the first status read, so the initial refresh fills the now-playing block and
        // the source label.
        standIn.playerOn = true
        waitForText("NA8005 verbonden")
        waitForText("Radio Veronica")
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts()
        println(texts.joinToString("\n"))
        // The tab titles come first, in enum order.
        assertEquals(listOf("Start", "Radio", "Favorieten", "Versterker", "Bronnen"), texts.take(5))
        compose.onNodeWithText("Bron: NA8005 · Internet Radio").assertExists()
        compose.onNodeWithText("Artiest: Golden Earring").assertExists()
        compose.onNodeWithText("Speelt").assertExists()
        // The NA8005 speaks plain HTTP, which Android blocks unless the manifest allows it.
        assertTrue(compose.activity.applicationInfo.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC != 0)
        // The view is drawn on the main thread. With NATIVE graphics mode it renders real pixels,
        // and the PNG goes to target/ relative to the working directory.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun everythingOnStartsBothDevicesAndFillsNowPlaying() {
        waitForText("NA8005 verbonden")
        click("Alles aan")
        // count = 2: once the action has finished, both the button and the message line read
        // "Alles aan".
        waitForText("Alles aan", count = 2)
        compose.onNodeWithText("Bron: NA8005 · Internet Radio").assertExists()
        compose.onNodeWithText("Radio Veronica").assertExists()
        // Both power flags are set on the device object, not only on screen.
        assertTrue(standIn.playerOn && standIn.amplifierOn)
    }

    @Test
    fun everythingOffPutsBothDevicesInStandby() {
        standIn.playerOn = true
        standIn.amplifierOn = true
        waitForText("Bron: NA8005 · Internet Radio")
        click("Alles uit")
        waitForText("Alles uit", count = 2)
        // Standby resets the source label to Geen.
        compose.onNodeWithText("Bron: Geen").assertExists()
        assertFalse(standIn.playerOn || standIn.amplifierOn)
    }

    @Test
    fun amplifierOnAndStandbyAndAFailedCall() {
        click("Versterker")
        click("PM8003 aan")
        waitForText("PM8003 aan uitgevoerd")
        assertTrue(standIn.amplifierOn)
        click("PM8003 stand-by")
        waitForText("PM8003 stand-by uitgevoerd")
        assertFalse(standIn.amplifierOn)
        // Closing the device makes the next command fail, which the app reports as "mislukt".
        standIn.close()
        click("PM8003 aan")
        waitForText("PM8003 aan mislukt")
    }

    @Test
    fun amplifierInputs() {
        click("Versterker")
        // Pairs of button label and the input name the device records for it.
        for ((button, input) in listOf("Tuner" to "TUNER", "AUX" to "AUX", "CD" to "CD", "Phono" to "PHONO", "Recorder" to "RECORDER")) {
            click(button)
            waitForText("$button geselecteerd")
            assertEquals(input, standIn.amplifierInput)
        }
    }

    @Test
    fun streamerSourcesAndInternetRadioOpensTheRadioTab() {
        click("Bronnen")
        // Each triple is the button, the expected message and the source name the device records;
        // USB-DAC is recorded as PC.
        for ((button, message, source) in listOf(
            Triple("Muziekserver", "Muziekserver geselecteerd", "SERVER"),
            Triple("USB", "USB geselecteerd", "USB"),
            Triple("Coax", "Digitale coax geselecteerd", "COAXIAL"),
            Triple("Optisch", "Digitaal optisch geselecteerd", "OPTICAL"),
            Triple("USB-DAC", "USB-DAC geselecteerd", "PC"),
        )) {
            click(button)
            waitForText(message)
            assertEquals(source, standIn.source)
        }
        click("Start")
        // The Start tab shows the source chosen last.
        waitForText("Bron: NA8005 · USB-DAC")
        click("Bronnen")
        click("Internet Radio")
        // Waiting for the search field's label proves the Radio tab opened. The device then
        // records internet radio as the source.
        waitForText("Zoek radiostation")
        waitForText("Radio Veronica")
        assertEquals("IRADIO", standIn.source)
    }

    @Test
    fun spotifyOpensTheAppElseTheStorePage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With checkActivities(true), starting an intent that no activity resolves throws. Only
        // intents given a ResolveInfo here can start.
        shadowOf(app).checkActivities(true)
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "handler"; name = "Handler" } }
        val webPage = "https://play.google.com/store/apps/details?id=com.spotify.music"
        // At first only the store page resolves, so the app has to fall back to it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), handler)
        click("Bronnen")
        click("Spotify")
        waitForText("Spotify geselecteerd")
        assertEquals("SPOTIFY", standIn.source)
        // peekNextStartedActivity waits without consuming. nextStartedActivity then consumes it,
        // so the second check sees only the new start.
        compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(webPage, shadowOf(app).nextStartedActivity.dataString)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.spotify.music")
        // Once the launcher intent for the app's package resolves, the same button starts the app
        // instead.
        shadowOf(app.packageManager).addResolveInfoForIntent(launch, handler)
        click("Spotify")
        compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("com.spotify.music", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun refreshShowsNowPlayingAndWhetherTheNa8005Answers() {
        waitForText("NA8005 verbonden")
        standIn.playerOn = true
        // favorites is keyed by slot position, so [2] is the favorite at slot 2.
        standIn.station = standIn.favorites[2]
        compose.onNodeWithText("Vernieuwen").performScrollTo().performClick()
        waitForText("NPO Radio 2")
        compose.onNodeWithText("Artiest: Doe Maar").assertExists()
        compose.onNodeWithText("Titel: Is Dit Alles").assertExists()
        compose.onNodeWithText("Speelt").assertExists()
        // With the device closed, the next refresh finds no answer and the label switches to not
        // reachable.
        standIn.close()
        compose.onNodeWithText("Vernieuwen").performScrollTo().performClick()
        waitForText("NA8005 niet bereikbaar")
    }

    @Test
    fun favoritesByPositionWithFreeSlotsAndTheCacheAfterARestart() {
        click("Favorieten")
        waitForText("1. Radio Veronica")
        listOf("2. NPO Radio 2", "3. Sky Radio", "5. CalbeTix Radio Live").forEach { compose.onNodeWithText(it).assertExists() }
        // Slot 4 is empty, so rows 1 to 6 include free slots 4 and 6, giving 2 free-slot rows.
        assertEquals(2, compose.onAllNodesWithText(FREE_SLOT).fetchSemanticsNodes().size)
        standIn.close()
        // The device is closed before recreation, so the fetch returns nothing and the cached list
        // stays shown.
        compose.activityRule.scenario.recreate()
        click("Favorieten")
        compose.onNodeWithText("3. Sky Radio").assertExists()
    }

    @Test
    fun playAFavoriteMarksItActiveAndARefusedPlayFails() {
        click("Favorieten")
        waitForText("2. NPO Radio 2")
        click("2. NPO Radio 2")
        waitForText("NPO Radio 2")
        assertEquals("NPO Radio 2", standIn.station?.name)
        compose.onNodeWithText("2. NPO Radio 2").assertIsSelected()
        // Removed on the device only. The UI still lists slot 3, and playing it is refused.
        standIn.favorites.remove(3)
        click("3. Sky Radio")
        waitForText("Station starten mislukt")
    }

    @Test
    fun theStationThatPlaysIsTheActiveFavoriteUnlessOneWasJustStarted() {
        standIn.playerOn = true
        standIn.station = standIn.favorites[2]
        click("Favorieten")
        // Before any click, the status station matches slot 2, which becomes the active row.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("2. NPO Radio 2") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        click("1. Radio Veronica")
        waitForText("Radio Veronica")
        // Just after slot 1 was started, the device reports slot 3. The lock keeps slot 1 marked
        // despite the match.
        standIn.station = standIn.favorites[3]
        click("Start")
        compose.onNodeWithText("Vernieuwen").performScrollTo().performClick()
        waitForText("Sky Radio")
        click("Favorieten")
        compose.onNodeWithText("1. Radio Veronica").assertIsSelected()
    }

    @Test
    fun saveTheCurrentStationInAFreeSlot() {
        standIn.playerOn = true
        click("Favorieten")
        waitForText("1. Radio Veronica")
        // The first free slot is 4. Once it fills, slot 6 is the only free one, hence the failure
        // message naming slot 6.
        compose.onAllNodesWithText(FREE_SLOT)[0].performClick()
        waitForText("Huidige zender toegevoegd aan slot 4")
        waitForText("4. Radio Veronica")
        assertEquals("Radio Veronica", standIn.favorites[4]?.name)
        // With the player off, adding to a slot fails.
        standIn.playerOn = false
        compose.onNodeWithText(FREE_SLOT).performClick()
        waitForText("Toevoegen aan slot 6 mislukt")
    }

    @Test
    fun deleteAFavorite() {
        click("Favorieten")
        waitForText("3. Sky Radio")
        compose.onNodeWithContentDescription("Verwijderen 3").performClick()
        waitForText("Sky Radio verwijderd")
        compose.onNodeWithText("3. Sky Radio").assertDoesNotExist()
        // The slot is gone from the device's map as well as from the screen.
        assertFalse(3 in standIn.favorites)
    }

    @Test
    fun renameAFavoriteOnThisPhone() {
        click("Favorieten")
        waitForText("1. Radio Veronica")
        compose.onNodeWithContentDescription("Naam wijzigen 1").performClick()
        compose.onNodeWithText("Naam favoriet wijzigen").assertExists()
        // The dialog's text field is the only node with a set-text action.
        compose.onNode(hasSetTextAction()).performTextReplacement("Veronica thuis")
        click("Opslaan")
        waitForText("1. Veronica thuis")
        // The device keeps its own name; the alias lives only in the app.
        assertEquals("Radio Veronica", standIn.favorites[1]?.name)
        // The alias survives recreation through rememberSaveable.
        compose.activityRule.scenario.recreate()
        click("Favorieten")
        waitForText("1. Veronica thuis")
    }

    @Test
    fun radioTabShowsTheSearchField() {
        click("Radio")
        compose.onNodeWithText("Zoek radiostation").assertExists()
        compose.onNodeWithText("Naam of zoekwoord").assertExists()
    }

    private companion object {
        /**
         * The exact text of a free-slot row's hint; tests count and click rows by it.
         */
        const val FREE_SLOT = "Vrij slot – tik om op te slaan"
    }
}

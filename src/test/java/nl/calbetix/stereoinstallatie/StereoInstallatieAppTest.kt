package nl.calbetix.stereoinstallatie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import nl.calbetix.stereoinstallatie.stubs.Na8005StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StereoInstallatieAppTest {
    private lateinit var standIn: Na8005StandIn

    /** Starts the stand-in and points the app's NA8005 setting at it before MainActivity starts. */
    private val device = object : ExternalResource() {
        override fun before() {
            standIn = Na8005StandIn(Na8005StandIn.readFavorites(File("stubs/favorites.txt")))
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(NA8005_IP_KEY, "127.0.0.1").commit()
        }

        override fun after() = standIn.close()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    /** Also the README's start command: prints the screen's texts and writes target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTabsAndTheStatusOfTheNa8005() {
        standIn.playerOn = true
        compose.onNodeWithText("Start").performClick()
        waitForText("NA8005 verbonden")
        waitForText("Radio Veronica")
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts()
        println(texts.joinToString("\n"))
        assertEquals(listOf("Start", "Radio", "Favorieten", "Versterker", "Bronnen"), texts.take(5))
        compose.onNodeWithText("Bron: NA8005 · Internet Radio").assertExists()
        compose.onNodeWithText("Artiest: Golden Earring").assertExists()
        compose.onNodeWithText("Speelt").assertExists()
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

/*
 * Checks Na8005Controller against HTTP servers on 127.0.0.1. Most tests use a server owned by the
 * test instance, which answers every /goform/ request with the string in answer, so each test sets
 * answer first and then calls the controller. The status and nowPlaying helpers build that XML
 * from plain lines. The last tests use Na8005StandIn or a raw socket on port 80 instead.
 */
package nl.calbetix.stereoinstallatie.device

import com.sun.net.httpserver.HttpServer
import nl.calbetix.stereoinstallatie.stubs.Na8005StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale

/** The parsing rules, against a server that answers every request with [answer]. */
class Na8005ControllerTest {
    /**
     * The handler reads this only when a request arrives, so it must be set before the controller
     * call it is meant for.
     */
    private var answer = ""
    /**
     * Port 0 lets the system pick a free port, and JUnit 4 builds a new instance for each test, so
     * each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/goform/") { exchange ->
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val na8005 = Na8005Controller("127.0.0.1:${server.address.port}")

    @After
    fun stop() = server.stop(0)

    /**
     * For example, status("Radio 10", play = "Paused") serves <item><szLine><value>Radio
     * 10</value></szLine><NetFuncSelect><value></value></NetFuncSelect><PlayStatus><value>Paused</value></PlayStatus></item>.
     */
    private fun status(vararg lines: String, source: String = "", play: String = ""): Na8005Status {
        answer = "<item>" + lines.joinToString("") { "<szLine><value>$it</value></szLine>" } +
            "<NetFuncSelect><value>$source</value></NetFuncSelect><PlayStatus><value>$play</value></PlayStatus></item>"
        return na8005.getStatusFast()
    }

    private fun nowPlaying(vararg lines: String, extra: String = ""): NowPlaying {
        // Unlike in status, these lines have no value element, and extra goes ahead of them inside
        // item.
        answer = "<item>$extra" + lines.joinToString("") { "<szLine>$it</szLine>" } + "</item>"
        return na8005.getNowPlaying()
    }

    @Test
    fun sourceIsNormalized() {
        // The raw value is also the assertion message, so a failure names its input.
        mapOf(
            "IRADIO" to "Internet Radio", "favorites" to "Internet Radio", "Media Server" to "Muziekserver",
            "SPOTIFY" to "Spotify", "COAXIAL" to "Coax", "OPTICAL" to "Optisch", "USB/PC" to "USB-DAC",
            "USB-DAC" to "USB-DAC", "USB" to "USB", " Bluetooth " to "Bluetooth", "" to "",
        ).forEach { (raw, source) -> assertEquals(raw, source, status(source = raw).source) }
        assertEquals("Internet Radio", status("Radio 10", source = "").source)
    }

    @Test
    fun playingTextWinsOverTrackInfo() {
        // An explicit Paused or STANDBY wins over track lines. Only an empty play status falls
        // back to whether any line came back.
        assertFalse(status("Radio 10", "Queen - Bohemian Rhapsody", play = "Paused").isPlaying)
        assertFalse(status("Radio 10", play = "STANDBY").isPlaying)
        assertTrue(status(play = "Playing").isPlaying)
        assertTrue(status("Radio 10", play = "").isPlaying)
        assertFalse(status(play = "").isPlaying)
    }

    @Test
    fun unreachableDeviceGivesAnEmptyStatus() {
        server.stop(0)
        // With the server gone, the controller is expected to return this empty status rather than
        // throw.
        assertEquals(Na8005Status(false, "", NowPlaying("", "", ""), false), na8005.getStatusFast())
    }

    @Test
    fun stationArtistAndTitleFromTheLines() {
        assertEquals(NowPlaying("Radio 10", "Queen", "Bohemian Rhapsody"), nowPlaying("Radio 10", "Queen - Bohemian Rhapsody"))
        assertEquals(NowPlaying("Radio 10", "AC-DC", "Thunderstruck"), nowPlaying("Now Playing", "Radio 10", "AC-DC - Thunderstruck"))
        assertEquals(NowPlaying("Radio 10", "", ""), nowPlaying("Radio 10"))
        // Three lines or more without "artist - title": the station is the last one.
        assertEquals(NowPlaying("Radio 10", "Queen", "Bohemian Rhapsody"), nowPlaying("Queen", "Bohemian Rhapsody", "Radio 10"))
    }

    @Test
    fun labelledTextAndTagsThatRepeatTheLines() {
        val labelled = nowPlaying("Radio 10", "Artiest: Queen - Titel: Bohemian Rhapsody")
        assertEquals("Queen" to "Bohemian Rhapsody", labelled.artist to labelled.title)
        val container = "<StationName>Radio 10 Queen - Bohemian Rhapsody</StationName>"
        // The StationName tag runs station and track together, but the expected result still comes
        // from the szLine elements.
        assertEquals(NowPlaying("Radio 10", "Queen", "Bohemian Rhapsody"), nowPlaying("Radio 10", "Queen - Bohemian Rhapsody", extra = container))
    }

    @Test
    fun entitiesAndMojibakeAreRepaired() {
        // &amp;amp; must unescape twice, down to &. The decimal entity pair must end up as the é
        // of the expected title, and the hex entity as A.
        val np = nowPlaying("Radio 10", "Simon &amp;amp; Garfunkel - Beyonc&#195;&#169; live &#x41;")
        assertEquals("Simon & Garfunkel", np.artist)
        assertEquals("Beyoncé live A", np.title)
    }

    @Test
    fun favoritesByPositionFromTheDigitsOfNo() {
        // The expected list is sorted by position and takes the digits from "No. 03". It drops the
        // blank name and the entry without a number, and uses FuncName when ItemName is absent.
        answer = "<rx><favoritelist>" +
            "<favorite><No>No. 03</No><ItemName>Sky Radio</ItemName></favorite>" +
            "<favorite><No>01</No><ItemName>Radio 10</ItemName></favorite>" +
            "<favorite><No>02</No><ItemName></ItemName></favorite>" +
            "<favorite><No></No><ItemName>Zonder nummer</ItemName></favorite>" +
            "<favorite><No>04</No><FuncName>NAS</FuncName></favorite></favoritelist></rx>"
        assertEquals(
            listOf(FavoriteStation(1, "Radio 10"), FavoriteStation(3, "Sky Radio"), FavoriteStation(4, "NAS")),
            na8005.getFavorites()
        )
    }

    @Test
    fun findingNoDeviceKeepsTheAddressAndTheCommandFails() {
        server.stop(0)
        assertNull(na8005.findMarantz())
        assertEquals("127.0.0.1:${server.address.port}", na8005.currentIp())
        assertFalse(na8005.powerOn())
    }

    @Test
    fun favoritePositionsGoOutInAsciiDigitsWhateverTheLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            Na8005StandIn(mapOf(3 to Na8005StandIn.Station("Sky Radio")), port = 0).use { standIn ->
                assertTrue(Na8005Controller("127.0.0.1:${standIn.port}").deleteFavorite(3))
            }
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** Port 80 with a full accept queue: the kernel drops the next SYN, so a connect without a timeout hangs. */
    @Test(timeout = 20_000)
    fun playingAFavoriteOnAPlayerThatDoesNotAnswerGivesUp() {
        ServerSocket(80, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val fillers = mutableListOf<Socket>()
            try {
                // Nothing is ever accepted, so the loop stops at the first 500 ms timeout, once
                // the backlog of one is full.
                while (true) fillers += Socket().apply { connect(server.localSocketAddress, 500) }
            } catch (_: SocketTimeoutException) {
            }
            // The address has no port, and this socket holds 80. The call must give up and return
            // false within the 20 second limit.
            assertFalse(Na8005Controller("127.0.0.1").playFavorite(1))
            fillers.forEach { it.close() }
        }
    }

    @Test
    fun pm8003CommandReachesTheAmplifierThroughTheNa8005() {
        Na8005StandIn(emptyMap(), port = 0).use { standIn ->
            val pm8003 = Pm8003Controller(Na8005Controller("127.0.0.1:${standIn.port}"))
            assertTrue(pm8003.selectPhono())
            assertEquals("PHONO", standIn.amplifierInput)
            assertTrue(pm8003.standby())
            assertFalse(standIn.amplifierOn)
        }
    }
}

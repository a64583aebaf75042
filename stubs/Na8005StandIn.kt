/*
 * Runs a loopback HTTP server that starts listening as soon as the object is built and stops on
 * close, and answers /goform/ requests one at a time under a lock on the instance. Power and
 * direct commands, favorite calls and AppCommand XML bodies change the shared player, amplifier
 * and favorites state. The status paths render that state as XML, where station lines and Play
 * appear only while the player is on, set to IRADIO and tuned to a station. Unknown paths, queries
 * and commands get 404, 400 or an NG reply.
 */
package nl.calbetix.stereoinstallatie.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * Stand-in for the NA8005 network player and the PM8003 amplifier that hangs behind it; neither
 * device can be had here. An HTTP server on this machine that answers the requests of the app's
 * Na8005Controller and Pm8003Controller from the state it keeps. It is not the devices' firmware.
 *
 * Favorites come from the constructor, or from a file (stubs/favorites.txt, see [readFavorites]).
 */
class Na8005StandIn(
    favorites: Map<Int, Station>,
    port: Int = 80,
) : AutoCloseable {
    class Station(val name: String, val track: String = "")

    val favorites = sortedMapOf<Int, Station>().apply { putAll(favorites) }

    @Volatile var playerOn = false
    @Volatile var source = "IRADIO"
    /** The internet radio station the player tunes to; it resumes after power on. */
    @Volatile var station: Station? = favorites.toSortedMap().values.firstOrNull()
    @Volatile var amplifierOn = false
    @Volatile var amplifierInput = "CD"

    private val amplifierInputs = setOf("TUNER", "AUX", "CD", "PHONO", "RECORDER")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/goform/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private val radioPlays get() = playerOn && source == "IRADIO" && station != null

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/goform/")
        val query = exchange.requestURI.rawQuery.orEmpty()
        when (path) {
            "formiPhoneAppPower.xml" -> when (query) {
                "1+PowerOn" -> answer(exchange, 200, "").also { playerOn = true }
                "1+PowerStandby" -> answer(exchange, 200, "").also { playerOn = false }
                else -> answer(exchange, 400, "")
            }
            "formiPhoneAppDirect.xml" -> answer(exchange, if (direct(query)) 200 else 400, "")
            "formNetAudio_StatusXml.xml", "formiPhoneAppNetAudio_StatusXml.xml" -> answer(exchange, 200, status())
            "formiPhoneAppFavorite_Call.xml" -> {
                val called = query.toIntOrNull()?.let { favorites[it] }
                if (called != null) {
                    playerOn = true
                    source = "IRADIO"
                    station = called
                }
                answer(exchange, if (called != null) 200 else 404, "")
            }
            "AppCommand.xml" -> answer(exchange, 200, appCommand(exchange.requestBody.readBytes().decodeToString()))
            else -> answer(exchange, 404, "")
        }
    }

    /** PW* and the amplifier's inputs go over the remote-control link to the PM8003. */
    private fun direct(command: String): Boolean {
        val input = command.removePrefix("SI")
        when {
            command == "PWON" -> amplifierOn = true
            command == "PWSTANDBY" -> amplifierOn = false
            !command.startsWith("SI") || input.isEmpty() -> return false
            input in amplifierInputs -> {
                amplifierOn = true
                amplifierInput = input
            }
            input in setOf("IRADIO", "SERVER", "USB", "SPOTIFY", "COAXIAL", "OPTICAL", "PC") -> {
                playerOn = true
                source = input
            }
            else -> return false
        }
        return true
    }

    private fun status(): String {
        val lines = if (radioPlays) listOfNotNull(station!!.name, station!!.track.ifBlank { null }) else emptyList()
        val func = if (!playerOn) "" else if (source == "PC") "USB-DAC" else source
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<item>\n" +
            lines.joinToString("") { "<szLine><value>${escape(it)}</value></szLine>\n" } +
            "<NetFuncSelect><value>$func</value></NetFuncSelect>\n" +
            "<PlayStatus><value>${if (radioPlays) "Play" else "Stop"}</value></PlayStatus>\n</item>\n"
    }

    private fun appCommand(body: String): String {
        val command = Regex("<cmd[^>]*>(.*?)</cmd>").find(body)?.groupValues?.get(1).orEmpty()
        val slot = Regex("<value>\\s*(\\d{2,})\\s*</value>").find(body)?.groupValues?.get(1)?.toInt()
        val done = when (command) {
            "GetSystemFavoriteList" -> return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rx><cmd><favoritelist>\n" +
                favorites.entries.joinToString("") { (no, station) ->
                    "<favorite><No>%02d</No><ItemName>%s</ItemName></favorite>\n".format(no, escape(station.name))
                } + "</favoritelist></cmd></rx>\n"
            "SetDeleteSystemFavorite" -> slot != null && favorites.remove(slot) != null
            "SetAddToSystemFavorite" -> if (slot != null && radioPlays) {
                favorites[slot] = station!!
                true
            } else {
                false
            }
            else -> false
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rx><cmd>${if (done) "OK" else "NG"}</cmd></rx>\n"
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /** Lines "NN name", optionally followed by " | artist - title". */
        fun readFavorites(file: File): Map<Int, Station> = file.readLines().mapNotNull { line ->
            val match = Regex("^(\\d+)\\s+([^|]+?)\\s*(?:\\|\\s*(.*))?$").find(line.trim()) ?: return@mapNotNull null
            match.groupValues[1].toInt() to Station(match.groupValues[2], match.groupValues[3])
        }.toMap()
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in alone: [favorites file, default stubs/favorites.txt] [port, default 80]. */
fun main(args: Array<String>) {
    val favorites = Na8005StandIn.readFavorites(File(args.getOrElse(0) { "stubs/favorites.txt" }))
    val standIn = Na8005StandIn(favorites, args.getOrElse(1) { "80" }.toInt())
    println("NA8005-stand-in op 127.0.0.1:${standIn.port} met ${favorites.size} favorieten")
}

/*
 * Sends commands to a networked audio receiver over HTTP and reads back what it is playing. Most
 * calls go through a "once" helper that talks to the current `ip`. If that fails, the wrapper asks
 * `MarantzIpFinder.find` for an address, stores it in `ip` and retries once. `getStatusFast` never
 * does that retry. Status XML is parsed with regexes, and `parseNowPlaying` combines tag values,
 * free-text lines and layout heuristics into station, artist and title, then cleans them through
 * entity decoding and mojibake repair. Favorites use XML POSTs, except recall, which writes a raw
 * HTTP request over a socket.
 */
package nl.calbetix.stereoinstallatie.device

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Marantz HTTP-bediening; het IP-adres wordt bijgewerkt via [MarantzIpFinder.find].
 */
class Na8005Controller(
    initialIp: String,
) {
    @Volatile
    private var ip: String = initialIp

    fun currentIp(): String = ip

    /**
     * Passes the current address to the finder. A non-null result replaces `ip` and is returned.
     * On null, `ip` is left unchanged and null is returned.
     */
    fun findMarantz(): String? =
        MarantzIpFinder.find(ip)?.also { ip = it }

    /**
     * True when the first attempt, or the single retry after rediscovery, gets an HTTP status in
     * 200..399.
     */
    fun powerOn(): Boolean =
        sendGet("/goform/formiPhoneAppPower.xml?1+PowerOn")

    fun standby(): Boolean =
        sendGet("/goform/formiPhoneAppPower.xml?1+PowerStandby")

    /**
     * The input-select commands share one endpoint and differ only in the query code. Each returns
     * the `sendGet` result unchanged.
     */
    fun selectInternetRadio(): Boolean =
        sendGet("/goform/formiPhoneAppDirect.xml?SIIRADIO")

    fun selectMusicServer(): Boolean =
        sendGet("/goform/formiPhoneAppDirect.xml?SISERVER")

    fun selectUsb(): Boolean =
        sendGet("/goform/formiPhoneAppDirect.xml?SIUSB")

    fun selectSpotify(): Boolean =
        sendGet("/goform/formiPhoneAppDirect.xml?SISPOTIFY")

    fun selectCoaxial(): Boolean =
        sendGet("/goform/formiPhoneAppDirect.xml?SICOAXIAL")

    fun selectOptical(): Boolean =
        sendGet("/goform/formiPhoneAppDirect.xml?SIOPTICAL")

    /** Selecteert de USB-DAC-ingang (Marantz-commando SIPC). */
    fun selectUsbDac(): Boolean =
        sendGet("/goform/formiPhoneAppDirect.xml?SIPC")

    /**
     * The first endpoint is tried with its rediscovery retry before the second endpoint is tried,
     * so a dead address can trigger up to two finder calls. When both fail, the result has three
     * empty strings.
     */
    fun getNowPlaying(): NowPlaying {
        var xml = getText("/goform/formNetAudio_StatusXml.xml")
        if (xml == null) {
            xml = getText("/goform/formiPhoneAppNetAudio_StatusXml.xml")
            if (xml == null) return emptyNowPlaying()
        }
        return parseNowPlaying(xml)
    }

    /** Snelle status: één poging per endpoint, zonder opnieuw naar de Marantz te zoeken. */
    fun getStatusFast(): Na8005Status {
        // Uses `getTextOnce` only, so an unreachable device costs at most two timed-out requests
        // and no finder call. When both fail, the status has its first flag false, an empty source
        // and empty track info.
        var xml = getTextOnce("/goform/formNetAudio_StatusXml.xml")
        if (xml == null) {
            xml = getTextOnce("/goform/formiPhoneAppNetAudio_StatusXml.xml")
            if (xml == null) return Na8005Status(false, "", emptyNowPlaying(), false)
        }

        val nowPlaying = parseNowPlaying(xml)

        // The first non-blank tag wins, in this order. For example, a blank NetFuncSelect and a
        // NetFunc of "IRADIO" give "IRADIO".
        val sourceText = listOf(
            findTag(xml, "NetFuncSelect"),
            findTag(xml, "NetFunc"),
            findTag(xml, "InputFuncSelect"),
            findTag(xml, "Source")
        ).firstOrNull { it.isNotBlank() } ?: ""

        val normalizedSource = normalizeSource(sourceText, nowPlaying)

        val playbackText = listOf(
            findTag(xml, "PlayStatus"),
            findTag(xml, "PlaybackStatus"),
            findTag(xml, "PlayState")
        ).firstOrNull { it.isNotBlank() }?.trim()?.uppercase() ?: ""

        // Fallback used only when no playback tag decides: any known station, artist or title
        // counts as playing.
        val isPlayingBasedOnTrackInfo = nowPlaying.station.isNotBlank() ||
            nowPlaying.artist.isNotBlank() ||
            nowPlaying.title.isNotBlank()

        // "PLAY" is tested first, so "PLAYING" gives true. "stop" uppercases to "STOP" and gives
        // false. A blank or unrecognised value falls back to the track-info guess.
        val isPlaying = when {
            playbackText.contains("PLAY") -> true
            playbackText.contains("PAUSE") || playbackText.contains("STOP") ||
                playbackText.contains("OFF") || playbackText.contains("STANDBY") -> false
            else -> isPlayingBasedOnTrackInfo
        }

        return Na8005Status(
            true,
            normalizedSource,
            nowPlaying,
            isPlaying
        )
    }

    private fun emptyNowPlaying() = NowPlaying("", "", "")

    /**
     * Branch order matters: for example, "USB-DAC" must hit the DAC/PC test before plain "USB". A
     * blank source with a known station is taken as internet radio. An unrecognised source is
     * returned trimmed, in its original case. Only an empty input with no station gives "".
     */
    private fun normalizeSource(sourceRaw: String, nowPlaying: NowPlaying): String {
        val s = sourceRaw.trim().uppercase()

        return when {
            s.contains("IRADIO") || s.contains("INTERNET RADIO") || s == "RADIO" || s.contains("FAVORITE") -> "Internet Radio"
            s.contains("SERVER") || s.contains("MEDIA SERVER") || s.contains("MUSIC SERVER") -> "Muziekserver"
            s.contains("SPOTIFY") -> "Spotify"
            s.contains("COAX") -> "Coax"
            s.contains("OPTICAL") -> "Optisch"
            s.contains("USB") && (s.contains("DAC") || s.contains("PC")) -> "USB-DAC"
            s.contains("USB") -> "USB"
            s.isBlank() && nowPlaying.station.isNotBlank() -> "Internet Radio"
            sourceRaw.isNotBlank() -> sourceRaw.trim()
            else -> ""
        }
    }

    /**
     * An exact label gives "". Otherwise only a leading "now playing", with optional ":" or "-",
     * is stripped. For example, "Now Playing: Foo" gives "Foo", while "Foo Now Playing" is kept.
     */
    private fun removeNowPlayingLabel(value: String): String {
        val v = value.trim()
        if (v.equals("Now Playing", ignoreCase = true) || v.equals("NowPlaying", ignoreCase = true)) {
            return ""
        }
        return v
            .replace(Regex("^now\\s*playing\\s*[:\\-]?\\s*", RegexOption.IGNORE_CASE), "")
            .trim()
    }

    /**
     * The lazy first group splits at the first hyphen, en dash or em dash that has whitespace on
     * both sides. "A - B - C" gives ("A", "B - C"), and "Jay-Z" is not split. Null means no split,
     * or an empty side.
     */
    private fun splitTrack(value: String): Pair<String, String>? {
        val clean = removeNowPlayingLabel(value)
        val sep = Regex("^(.+?)\\s+[\\-\u2013\u2014]\\s+(.+)$")
        val m = sep.find(clean) ?: return null
        val artist = m.groupValues.getOrNull(1)?.trim() ?: ""
        val title = m.groupValues.getOrNull(2)?.trim() ?: ""
        if (artist.isBlank() || title.isBlank()) return null
        return artist to title
    }

    private fun parseNowPlaying(xml: String): NowPlaying {
        // One entry per szLine element: inner tags are stripped, entities are decoded, the label
        // is removed, and blank lines are dropped.
        val lines = Regex(
            "<szLine[^>]*>(.*?)</szLine>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
            .findAll(xml)
            .map { it.groupValues[1].cleanText().let(::removeNowPlayingLabel) }
            .filter { it.isNotBlank() }
            .toList()

        val fullText = lines.joinToString(" ")

        // More than six lines, or a known menu entry, is treated as a browse screen. That disables
        // the line-based guessing below.
        val radioBrowseScreen = lines.size > 6 || lines.any { line ->
            line.equals("Search Stations", ignoreCase = true) ||
            line.equals("Search Podcasts", ignoreCase = true) ||
            line.equals("Recommended Stations", ignoreCase = true) ||
            line.equals("Recently Played", ignoreCase = true) ||
            line.equals("Search by Keyword", ignoreCase = true) ||
            line.contains("radiomarantz.com", ignoreCase = true)
        }

        // Tag values are kept only when they are not container-like (see `looksLikeContainer`).
        // For example, a StationName that repeats several lines is rejected, leaving "".
        var station = simpleTag(xml, lines, "StationName", "station")
        var artist = simpleTag(xml, lines, "Artist", "artist")
        var title = simpleTag(xml, lines, "Title", "title")

        // These markers in the joined text take priority over tag values. "Artiest: X - Titel: Y"
        // gives artist "X". The artist pattern needs a following "Titel:", so a lone "Artiest:"
        // changes nothing.
        val hasEmbeddedArtistTitle = fullText.contains("Artiest:", ignoreCase = true)
        val hasEmbeddedTitle = fullText.contains("Titel:", ignoreCase = true)

        if (hasEmbeddedArtistTitle) {
            Regex("Artiest:\\s*(.*?)\\s*-\\s*Titel:", RegexOption.IGNORE_CASE)
                .find(fullText)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?.let { artist = it }
        }

        if (hasEmbeddedTitle) {
            // The title runs lazily up to whitespace followed by HoefVinyl, or to the end of the
            // joined text. Any lines after the title are therefore included.
            Regex("Titel:\\s*(.*?)(?=\\s+HoefVinyl|$)", RegexOption.IGNORE_CASE)
                .find(fullText)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?.let { title = it }
        }

        // When this marker appears, the last line containing it that is not an Artiest/Titel line
        // overrides any station from tags. Only when no such line exists and the station is still
        // blank is the marker extracted, with an optional known suffix.
        if (fullText.contains("CalbeTix", ignoreCase = true)) {
            val explicitStationLine = lines.lastOrNull { line ->
                line.contains("CalbeTix", ignoreCase = true) &&
                    !line.contains("Artiest:", ignoreCase = true) &&
                    !line.contains("Titel:", ignoreCase = true)
            }.orEmpty()

            if (explicitStationLine.isNotBlank()) {
                station = explicitStationLine
            } else if (station.isBlank()) {
                station = Regex("(CalbeTix(?: Radio Live| 24/7| Radio)?)", RegexOption.IGNORE_CASE)
                    .find(fullText)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty()
            }
        }

        if (!radioBrowseScreen && !hasEmbeddedArtistTitle && !hasEmbeddedTitle) {
            // With two or more lines, the first splittable line that is not the station is used.
            // For ["Radio X", "A - B"] that is "A - B".
            val splitLine = if (lines.size >= 2) {
                lines.firstOrNull { splitTrack(it) != null && !it.equals(station, ignoreCase = true) }
            } else null
            val splitInfo = splitLine?.let { splitTrack(it) }

            // Station fallbacks: with a split line, the first other line ("Radio X" above).
            // Without one, three or more lines give the last line. A single unsplittable line
            // becomes the station itself, which leaves artist and title empty.
            if (station.isBlank()) {
                station = when {
                    splitLine != null -> lines.firstOrNull { !it.equals(splitLine, ignoreCase = true) }.orEmpty()
                    lines.size >= 3 -> lines.last()
                    lines.size == 1 && splitTrack(lines[0]) == null -> lines[0]
                    else -> ""
                }
            }

            if (splitInfo != null) {
                artist = splitInfo.first
                title = splitInfo.second
            } else {
                // Alle regels behalve de zendernaam.
                val text = lines.filterNot { station.isNotBlank() && it.equals(station, ignoreCase = true) }
                // With no tag values, the first two remaining lines become artist and title. A
                // single remaining line becomes the title only.
                if (artist.isBlank() && title.isBlank()) {
                    when {
                        text.size >= 2 -> {
                            artist = text[0]
                            title = text[1]
                        }
                        text.size == 1 -> title = text[0]
                    }
                } else {
                    // When one value came from a tag, the other is filled with the first remaining
                    // line that differs from it, ignoring case.
                    if (artist.isBlank() && text.isNotEmpty()) {
                        artist = text.firstOrNull { !it.equals(title, ignoreCase = true) }.orEmpty()
                    }
                    if (title.isBlank() && text.isNotEmpty()) {
                        title = text.firstOrNull { !it.equals(artist, ignoreCase = true) }.orEmpty()
                    }
                }
            }
        }

        // Labels are stripped again because values from regex captures and fallbacks skipped that
        // step. Only artist and title get the entity and mojibake cleanup.
        station = removeNowPlayingLabel(station)
        artist = removeNowPlayingLabel(artist)
        title = removeNowPlayingLabel(title)
        artist = cleanArtistOrTitle(artist)
        title = cleanArtistOrTitle(title)

        // A station that still merges several lines is replaced by the last line that is neither
        // artist nor title and does not split. If no line qualifies, the station becomes "".
        if (station.isNotBlank() && looksLikeContainer(lines, station)) {
            station = lines.lastOrNull { line ->
                !line.equals(artist, ignoreCase = true) &&
                    !line.equals(title, ignoreCase = true) &&
                    splitTrack(line) == null
            }.orEmpty()
        }

        return NowPlaying(
            station,
            artist,
            title
        )
    }

    /**
     * True when the raw value mentions "now playing", or when at least two lines of length 3 or
     * more are substrings of it. With lines ["Radio X", "Artist", "Song"], "Radio X Artist Song"
     * counts 3 and gives true. "Radio X" alone counts 1 and gives false.
     */
    private fun looksLikeContainer(lines: List<String>, value: String): Boolean {
        val clean = removeNowPlayingLabel(value)
        if (clean.isBlank()) return false
        if (Regex("now\\s*playing", RegexOption.IGNORE_CASE).containsMatchIn(value)) return true

        val containedCount = lines.count { line ->
            line.length >= 3 && clean.contains(line, ignoreCase = true)
        }

        return containedCount >= 2
    }

    private fun simpleTag(xml: String, lines: List<String>, vararg names: String): String {
        for (name in names) {
            // Names are tried in order, and the first value that is non-blank and not
            // container-like is returned.
            val value = removeNowPlayingLabel(findTag(xml, name))
            if (value.isNotBlank() && !looksLikeContainer(lines, value)) return value
        }
        return ""
    }

    fun getFavorites(): List<FavoriteStation> {
        val body = """
            <?xml version="1.0" encoding="utf-8"?>
            <tx>
                <cmd id="1">GetSystemFavoriteList</cmd>
            </tx>
        """.trimIndent()

        // A null response, from a failed attempt and retry, gives an empty list.
        // Replacement-character pairs and byte order marks are removed before matching.
        val xml = postAppCommand(body)
            ?.replace("\uFFFD\uFFFD", "")?.replace("\uFEFF", "")
            ?: return emptyList()

        val stations = mutableListOf<FavoriteStation>()
        val regex = Regex(
            "<favorite(?:\\s[^>]*)?>(.*?)</favorite>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )

        // Each favorite block needs digits in No and a name. For example, "<No>03</No>" gives
        // position 3. A block with no digits, or with both ItemName and FuncName blank, is
        // skipped. The result is sorted by position, ascending.
        for (match in regex.findAll(xml)) {
            val inner = match.groupValues[1]
            val position = findTag(inner, "No").filter { it.isDigit() }.toIntOrNull() ?: continue
            val name = findTag(inner, "ItemName").ifBlank { findTag(inner, "FuncName") }
            if (name.isBlank()) continue
            stations.add(FavoriteStation(position, name))
        }

        return stations.sortedBy { it.position }
    }

    /**
     * A failed recall triggers one rediscovery and one retry. A null from the finder gives false
     * without a retry.
     */
    fun playFavorite(position: Int): Boolean {
        if (playFavoriteOnce(position)) return true
        val refreshed = findMarantz() ?: return false
        ip = refreshed
        return playFavoriteOnce(position)
    }

    private fun playFavoriteOnce(position: Int): Boolean {
        val marantzIp = ip
        if (marantzIp.isBlank()) return false

        // Zero-padded to at least two digits: 3 gives "03", 12 gives "12", 123 gives "123".
        val positionStr = String.format(Locale.ROOT, "%02d", position)

        var socket: Socket? = null
        // Writes a hand-built HTTP request over a socket, with a 2000 ms connect timeout and a
        // 2500 ms read timeout. Success needs only "200" in the first response line, such as
        // "HTTP/1.1 200 OK". Any exception gives false, and the socket is always closed, with
        // close errors ignored.
        return try {
            socket = Socket()
            socket.connect(InetSocketAddress(marantzIp, 80), 2000)
            socket.soTimeout = 2500

            val request =
                "GET /goform/formiPhoneAppFavorite_Call.xml?" +
                positionStr +
                " HTTP/1.1\r\n" +
                "Content-Length: 0\r\n" +
                "HOST: " +
                marantzIp +
                "\r\n" +
                "User-Agent: CyberGarage-HTTP/1.1 DLNADOC/1.50\r\n" +
                "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                "Pragma: no-cache\r\n" +
                "Connection: close\r\n" +
                "\r\n"

            val output = socket.getOutputStream()
            output.write(request.toByteArray(StandardCharsets.UTF_8))
            output.flush()

            BufferedReader(InputStreamReader(socket.getInputStream())).use { reader ->
                val firstLine = reader.readLine()
                firstLine?.contains("200") == true
            }
        } catch (_: Exception) {
            false
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * The response body is searched for "OK", ignoring case. Because `postAppCommand` also returns
     * 4xx error bodies, the result rests on the body text, not on the status code.
     */
    fun deleteFavorite(position: Int): Boolean {
        val positionStr = String.format(Locale.ROOT, "%02d", position)

        val body = """
            <?xml version="1.0" encoding="utf-8"?>
            <tx>
                <cmd id="1">SetDeleteSystemFavorite</cmd>
                <value>$positionStr</value>
            </tx>
        """.trimIndent()

        val xml = postAppCommand(body) ?: return false
        return xml.contains("OK", ignoreCase = true)
    }

    /**
     * Same request shape and success test as `deleteFavorite`, with the add command and a
     * two-digit position.
     */
    fun addCurrentToFavorite(position: Int): Boolean {
        val positionStr = String.format(Locale.ROOT, "%02d", position)

        val body = """
            <?xml version="1.0" encoding="utf-8"?>
            <tx>
                <cmd id="1">SetAddToSystemFavorite</cmd>
                <value>$positionStr</value>
            </tx>
        """.trimIndent()

        val xml = postAppCommand(body) ?: return false
        return xml.contains("OK", ignoreCase = true)
    }

    /**
     * Exactly one retry, and only after the finder returns an address. A null from the finder
     * gives false.
     */
    internal fun sendGet(path: String): Boolean =
        if (sendGetOnce(path)) true
        else findMarantz()?.let { ip = it; sendGetOnce(path) } ?: false

    /**
     * Any status in 200..399 counts as success. The body is never read. Exceptions, including
     * timeouts after 2000 ms, give false, and the connection is always disconnected.
     */
    private fun sendGetOnce(path: String): Boolean {
        if (ip.isBlank()) return false
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("http://$ip$path")
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 2000
                readTimeout = 2000
                requestMethod = "GET"
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Connection", "close")
            }
            val code = connection.responseCode
            code in 200..399
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Same retry pattern as `sendGet`, but null means failure.
     */
    private fun getText(path: String): String? =
        getTextOnce(path) ?: findMarantz()?.let { ip = it; getTextOnce(path) }

    /**
     * A status outside 200..399 gives null. The body is decoded with the platform default charset,
     * because no charset is passed to `InputStreamReader`.
     */
    private fun getTextOnce(path: String): String? {
        if (ip.isBlank()) return null
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("http://$ip$path")
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 2000
                readTimeout = 2000
                requestMethod = "GET"
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Connection", "close")
            }
            val code = connection.responseCode
            if (code !in 200..399) return null
            BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun postAppCommand(body: String): String? =
        postAppCommandOnce(body)
            ?: findMarantz()?.let { ip = it; postAppCommandOnce(body) }

    /**
     * Fixed-length streaming sets Content-Length to the UTF-8 byte count, which can exceed the
     * character count. Bodies for 4xx statuses come from `errorStream`. A 5xx status or any
     * exception gives null.
     */
    private fun postAppCommandOnce(body: String): String? {
        if (ip.isBlank()) return null
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("http://$ip/goform/AppCommand.xml")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 2000
                readTimeout = 2500
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("User-Agent", "CyberGarage-HTTP/1.1 DLNADOC/1.50")
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Connection", "close")
            }

            val bytes = body.toByteArray(StandardCharsets.UTF_8)
            connection.setFixedLengthStreamingMode(bytes.size)

            connection.outputStream.use { it.write(bytes) }

            val code = connection.responseCode
            if (code !in 200..499) return null

            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            BufferedReader(InputStreamReader(stream)).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns the first match only, case-insensitive, across line breaks and with attributes
     * allowed. The tag name is put into the pattern unescaped. For example, `<Artist id="1"> A
     * &amp; B </Artist>` gives "A & B". No match gives "".
     */
    private fun findTag(xml: String, tagName: String): String {
        val regex = Regex(
            "<$tagName(?:\\s[^>]*)?>(.*?)</$tagName>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        return regex.find(xml)
            ?.groupValues
            ?.get(1)
            ?.cleanText()
            .orEmpty()
    }

    /**
     * "&amp;" is replaced first, so "&amp;lt;" ends up as "<".
     */
    private fun String.cleanText(): String =
        replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&#x27;", "'")
            .replace("\uFFFD", "")
            .replace("\uFEFF", "")
            .trim()

    private fun decodeEntities(value: String): String {
        var result = value
        // Up to three passes unwrap multiply encoded entities. "&amp;amp;#233;" becomes
        // "&amp;#233;" after pass 1 and "é" after pass 2. Invalid or oversized code points are
        // left as written.
        repeat(3) {
            val previous = result

            result = result
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&#x27;", "'")

            // Hex and decimal references run after the named entities in each pass, so
            // "&amp;#233;" becomes "é" within a single pass.
            result = Regex("&#x([0-9A-Fa-f]+);").replace(result) { match ->
                val codePoint = match.groupValues.getOrNull(1)?.toIntOrNull(16)
                if (codePoint != null && Character.isValidCodePoint(codePoint)) {
                    String(Character.toChars(codePoint))
                } else {
                    match.value
                }
            }

            result = Regex("&#([0-9]+);").replace(result) { match ->
                val codePoint = match.groupValues.getOrNull(1)?.toIntOrNull()
                if (codePoint != null && Character.isValidCodePoint(codePoint)) {
                    String(Character.toChars(codePoint))
                } else {
                    match.value
                }
            }

            // `return@repeat` ends only the current pass. Later passes still run but change
            // nothing once the text is stable.
            if (result == previous) return@repeat
        }

        return result
    }

    /**
     * Telt typische mojibake-reeksen; een lagere score betekent minder "kapotte" tekst.
     */
    private fun mojibakeScore(s: String): Int {
        // Counts non-overlapping occurrences of each marker separately. Because some markers are
        // prefixes of others, one sequence can score more than once: text containing "â€™" scores
        // for both "â€" and "â€™", giving 2.
        var score = 0
        val markers = listOf(
            "Ã",
            "Â",
            "â€",
            "â€™",
            "â€œ",
            "â€\u009D",
            "ð",
            "\uFFFD",
        )
        for (m in markers) {
            var from = 0
            while (true) {
                val i = s.indexOf(m, from)
                if (i < 0) break
                score += 1
                from = i + m.length
            }
        }
        return score
    }

    /**
     * Returns early when no suspicious character is present. Otherwise it re-encodes the text as
     * windows-1252 and as ISO-8859-1 and decodes each result as UTF-8. Candidates containing
     * U+FFFD are dropped, and the lowest score wins, with ties going to the earlier candidate, so
     * the unchanged input wins a tie. If every candidate is dropped, the input is returned. A
     * charset that fails to load or encode is skipped.
     */
    private fun repairMojibake(value: String): String {
        if (!value.contains("Ã") && !value.contains("Â") && !value.contains("â") &&
            !value.contains("ð") && !value.contains("\uFFFD")
        ) {
            return value
        }
        val candidates = mutableListOf(value)
        for (cs in listOf(Charset.forName("windows-1252"), Charsets.ISO_8859_1)) {
            try {
                val bytes = value.toByteArray(cs)
                candidates.add(String(bytes, Charsets.UTF_8))
            } catch (_: Exception) {
            }
        }
        return candidates
            .filterNot { it.contains("\uFFFD") }
            .minByOrNull { mojibakeScore(it) }
            ?: value
    }

    /**
     * Decodes entities, repairs mojibake twice for text garbled twice, then decodes again for
     * entities the repair exposed. Stray U+FFFD and byte order marks are removed and the result is
     * trimmed.
     */
    private fun cleanArtistOrTitle(value: String): String {
        var s = decodeEntities(value.trim())
        repeat(2) {
            s = repairMojibake(s)
        }
        s = decodeEntities(s)
            .replace("\uFFFD", "")
            .replace("\uFEFF", "")
            .trim()
        // A 5–12 character value starting "Pil" and ending "t", with a non-alphanumeric or
        // non-ASCII character in between, becomes "Pilot". "Pilöt" qualifies, while "Pilot" itself
        // is returned unchanged.
        if (s.startsWith("Pil", true) && s.endsWith("t", true) && s.length in 5..12) {
            val mid = s.drop(3).dropLast(1)
            if (mid.any { !it.isLetterOrDigit() || it.code > 127 }) {
                return "Pilot"
            }
        }
        return s
    }
}

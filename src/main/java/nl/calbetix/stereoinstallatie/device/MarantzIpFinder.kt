/*
 * Finds a host on the local private network that answers a receiver's HTTP status pages, and tries
 * the cheapest sources first. find first checks the cached and manually given addresses, then
 * hosts taken from SSDP replies, then a parallel, time-boxed scan of the local subnets. Every
 * candidate must pass isCompatibleMarantzAt before it is returned. cachedIp is the only state
 * shared between calls, and it is written only with an address that has just passed that check.
 * The private-IPv4 tests and the Long/text conversions feed the filtering and subnet arithmetic of
 * every stage.
 */
package nl.calbetix.stereoinstallatie.device

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object MarantzIpFinder {

    private const val SSDP_GROUP = ""
    private const val SSDP_PORT = 1_900
    /**
     * The scan timeouts are shorter than those for known addresses because the scan can test up to
     * 1,100 hosts.
     */
    private const val CONNECT_TIMEOUT_MS = 230
    private const val READ_TIMEOUT_MS = 420
    /**
     * Bounds only the wait for subnet-scan results, not the earlier stages.
     */
    private const val DISCOVERY_TIMEOUT_MS = 7_000L

    /**
     * Volatile, so a value written by one find call is visible to later calls on other threads.
     */
    @Volatile
    private var cachedIp: String? = null

    /**
     * Blocks on network I/O, possibly for several seconds, and returns the first confirmed address
     * or null.
     */
    fun find(startIp: String): String? {
        // Een oude cache-hit telt pas na controle als geldig Marantz-toestel.

        val candidates = linkedSetOf<String>()
        // The linked set keeps the cached address first and drops the manual address when it
        // equals the cached one, so no host is checked twice; a blank or non-private startIp is
        // ignored.
        cachedIp?.takeIf { isPrivateIpv4Text(it) }?.let { candidates.add(it) }
        val manual = startIp.trim()
        if (isPrivateIpv4Text(manual)) candidates.add(manual)

        // Eerst: snelle controle van bekende adressen (geen scan).
        for (candidate in candidates) {
            // Only one or two hosts are checked here, so they get longer timeouts than the scan.
            if (isCompatibleMarantzAt(candidate, 650, 750)) {
                cachedIp = candidate
                return candidate
            }
        }

        // Daarna: snelle SSDP-gok. Veel apparaten melden hier hun locatie/IP.
        // Daarna: SSDP-gok met een beetje langere geduldsperiode en wel HTTP-controle.
        for (candidate in discoverViaSsdp()) {
            if (isCompatibleMarantzAt(candidate, 700, 850)) {
                cachedIp = candidate
                return candidate
            }
        }

        val subnetCandidates = localSubnetCandidates()
        // Empty when no usable interface or private address was found, or when enumeration failed.
        if (subnetCandidates.isEmpty()) return null

        // Duidelijke totaal-tijdlimiet: korte scan i.p.v. minuten hangen op /24-scan.
        // Start parallelle HTTP-controles zodat de scan niet blijft hangen op één trage host.
        val pool = Executors.newFixedThreadPool(32)
        val ecs = ExecutorCompletionService<String?>(pool)
        try {
            for (candidate in subnetCandidates) {
                ecs.submit(Callable {
                    if (isCompatibleMarantzAt(candidate, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)) candidate else null
                })
            }
            // The deadline starts after all tasks are submitted, so it covers only the waiting for
            // results.
            val deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS
            // Takes results in completion order, so the first host to confirm wins, whatever its
            // submission order.
            repeat(subnetCandidates.size) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) return null
                // A null from poll means no task finished in the remaining time, so the scan gives
                // up.
                val future = ecs.poll(remaining, TimeUnit.MILLISECONDS) ?: return null
                try {
                    // get does not block on a future returned by poll; a task's exception is
                    // swallowed so that one failing host does not end the scan.
                    val found = future.get()
                    if (found != null) {
                        cachedIp = found
                        return found
                    }
                } catch (_: Exception) {
                }
            }
        } finally {
            // Laat lopende taken los; de ExecutorService zelf mogen we best netjes stoppen.
            pool.shutdownNow()
        }
        return null
    }

    /**
     * Sends one datagram, collects replies for about 1.4 s, and returns distinct private IPv4
     * hosts in arrival order; if an exception occurs, the hosts gathered so far are still
     * returned.
     */
    private fun discoverViaSsdp(): List<String> {
        val results = linkedSetOf<String>()
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 250
                val message = "".toByteArray(Charsets.UTF_8)

                socket.send(DatagramPacket(message, message.size, InetAddress.getByName(SSDP_GROUP), SSDP_PORT))

                val deadline = System.currentTimeMillis() + 1_400L
                val buffer = ByteArray(8 * 1024)
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                        val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                        val location = Regex("(?im)^location\\s*:\\s*(\\S+)").find(text)?.groupValues?.getOrNull(1)?.trim()
                        val host = if (!location.isNullOrBlank()) {
                            try {
                                URL(location).host
                            } catch (_: Exception) {
                                ""
                            }
                        } else {
                            // Without a Location header, the reply's sender address is used.
                            packet.address?.hostAddress.orEmpty()
                        }
                        // Host names and public addresses fail this test and are dropped.
                        if (isPrivateIpv4Text(host)) results.add(host)
                    } catch (_: SocketTimeoutException) {
                        // Geen pakket binnen de socket-timeout; opnieuw proberen tot de deadline.
                    }
                }
            }
        } catch (_: Exception) {
            // SSDP kan op sommige netwerken geblokkeerd zijn. Dan blijft de subnet-scan als fallback over.
        }
        return results.toList()
    }

    /**
     * Lists every host address on the private IPv4 subnets of active interfaces, capped at 1,100
     * and excluding this device's own addresses.
     */
    private fun localSubnetCandidates(): List<String> {
        val results = linkedSetOf<String>()
        val ownAddresses = linkedSetOf<Long>()

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()

            while (interfaces.hasMoreElements()) {
                val nic = interfaces.nextElement()

                // An interface whose state cannot be read is treated as inactive.
                val inactive = try {
                    !nic.isUp || nic.isLoopback
                } catch (_: Exception) {
                    true
                }
                if (inactive) {
                    continue
                }

                // Lowercased with Locale.ROOT so the prefix tests do not depend on the device's
                // language.
                val name = nic.name?.lowercase(Locale.ROOT) ?: ""
                val skipNic = name.startsWith("rmnet") || // mobiel netwerk: kan veel adressen hebben
                        name.startsWith("") ||
                        name.startsWith("") ||
                        name.startsWith("wwan") ||
                        name.startsWith("") ||
                        name.startsWith("")
                if (skipNic) {
                    continue
                }

                val addresses = nic.interfaceAddresses
                for (interfaceAddress in addresses) {
                    val inet = interfaceAddress.address as? Inet4Address ?: continue
                    if (inet.isLoopbackAddress || !isPrivateIpv4Address(inet)) {
                        continue
                    }

                    val myValue = ipv4ToLong(inet)
                    ownAddresses.add(myValue)

                    var prefix = interfaceAddress.networkPrefixLength.toInt()
                        .coerceIn(0, 32)
                    // Prefixes outside 22..30 are scanned as /24 around the own address: a /16
                    // would give 65,534 hosts, and /31 or /32 give none to scan.
                    if (prefix !in 22..30) prefix = 24

                    val mask = (0xffff_ffffL shl (32 - prefix)) and 0xffff_ffffL
                    val network = myValue and mask
                    val broadcast = network or (mask.inv() and 0xffff_ffffL)
                    val firstHost = network + 1L
                    val lastHost = broadcast - 1L

                    if (lastHost < firstHost) continue

                    for (value in firstHost..lastHost) {
                        // The cap applies across all interfaces; break leaves only this range, and
                        // later ranges stop at once.
                        if (results.size >= 1_100) break
                        if (value != myValue) results.add(longToIpv4(value))
                    }
                }
            }
        } catch (_: Exception) {
            return emptyList()
        }

        // Het toestel zelf hoeft niet gescand te worden.
        if (ownAddresses.isNotEmpty()) {
            // The inner loop skips only its own address, but one interface's address can lie in
            // another interface's range.
            results.removeAll { candidate ->
                ipv4TextToLong(candidate)?.let { ownAddresses.contains(it) } == true
            }
        }
        return results.toList()
    }

    /**
     * Tries each status path in turn and returns true on the first 2xx/3xx response whose body
     * contains a marker; a non-private host is rejected without any network call.
     */
    private fun isCompatibleMarantzAt(host: String, connectTimeoutMs: Int, readTimeoutMs: Int): Boolean {
        if (!isPrivateIpv4Text(host)) return false

        // Status-routes van de Marantz-firmware.
        // Als er iets anders op hetzelfde IP reageert, telt het niet als compatibel toestel.
        val paths = listOf(
            "/goform/formNetAudio_StatusXml.xml",
            "/goform/formiPhoneAppNetAudio_StatusXml.xml"
        )

        for (path in paths) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL("http://$host$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("Connection", "close")
                }

                // Error responses are skipped before the body is read, since reading the input
                // stream of an error response throws.
                if (connection.responseCode !in 200..399) continue
                val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                // The substring checks are case-insensitive; one marker is enough.
                val looksLikeCompatibleAvr = body.contains("szLine", ignoreCase = true) ||
                        body.contains("NetFunc", ignoreCase = true) ||
                        body.contains("<item", ignoreCase = true)
                if (looksLikeCompatibleAvr) return true
            } catch (_: Exception) {
                // Geen bruikbaar antwoord op deze route.
            } finally {
                // Runs on success, continue and exception alike, so each path's connection is
                // closed.
                connection?.disconnect()
            }
        }

        return false
    }

    private fun isPrivateIpv4Address(address: Inet4Address): Boolean {
        // Masks with 0xff because Byte is signed: octet 192 is stored as -64.
        val a = address.address[0].toInt() and 0xff
        val b = address.address[1].toInt() and 0xff
        // Accepts the ranges 10/8, 172.16/12 and 192.168/16.
        return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
    }

    private fun isPrivateIpv4Text(value: String): Boolean {
        val parts = value.split(*charArrayOf())
        if (parts.size != 4) return false
        // The return inside map exits the whole function at the first non-numeric part.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        val a = octets[0]
        val b = octets[1]
        return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
    }

    private fun ipv4ToLong(address: Inet4Address): Long {
        val bytes = address.address
        return ((bytes[0].toLong() and 0xff) shl 24) or
                ((bytes[1].toLong() and 0xff) shl 16) or
                ((bytes[2].toLong() and 0xff) shl 8) or
                (bytes[3].toLong() and 0xff)
    }

    /**
     * The text form of ipv4ToLong, used to match candidates against own addresses; returns null
     * for malformed input.
     */
    private fun ipv4TextToLong(value: String): Long? {
        val parts = value.split(*charArrayOf())
        if (parts.size != 4) return null
        val octets = parts.map { it.toLongOrNull() ?: return null }
        if (octets.any { it !in 0..255 }) return null
        return (octets[0] shl 24) or (octets[1] shl 16) or (octets[2] shl 8) or octets[3]
    }

    private fun longToIpv4(value: Long): String {
        return listOf(
            (value shr 24) and 0xff,
            (value shr 16) and 0xff,
            (value shr 8) and 0xff,
            value and 0xff
        ).joinToString(".")
    }
}

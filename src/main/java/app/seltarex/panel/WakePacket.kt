package app.seltarex.panel

import java.net.Inet4Address
import java.net.InetAddress
import org.json.JSONArray

/** Wake-on-LAN: MAC addresses, the phone's links that share a subnet with the computer, and the magic packets. */
object WakePacket {
    /** Six hex pairs, all separated by `:` or all by `-`, or none at all. */
    private val MAC = Regex("[0-9a-fA-F]{2}([:-]?)[0-9a-fA-F]{2}(?:\\1[0-9a-fA-F]{2}){4}")

    /** How many times each packet goes out on each link: a lost datagram is not retried. */
    private const val ROUNDS = 3

    /** The six bytes of [text] (`aa:bb:cc:dd:ee:ff`, `aa-bb-cc-dd-ee-ff` or `aabbccddeeff`); null when it is none of these. */
    fun parseMac(text: String): ByteArray? {
        val t = text.trim()
        if (!MAC.matches(t)) return null
        val hex = t.filter { it != ':' && it != '-' }
        return ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** The valid MACs of [array] as lowercase `aa:bb:cc:dd:ee:ff`; null when there is no array. */
    fun macsFrom(array: JSONArray?): List<String>? {
        if (array == null) return null
        return (0 until array.length()).mapNotNull { i -> parseMac(array.optString(i))?.joinToString(":") { "%02x".format(it) } }
            .distinct()
    }

    /** The [links] whose subnet holds one of the computer's IPv4 [hosts]. */
    fun linksOnOwnNetwork(hosts: List<String>, links: List<LanLink>): List<LanLink> {
        val addresses = hosts.mapNotNull(::ipv4)
        return links.filter { link -> addresses.any { it in link } }
    }

    /** The network of the candidate named like [link]'s interface or holding its address; null when none does. */
    fun <N> networkOwning(link: LanLink, candidates: List<NetCandidate<N>>): N? =
        candidates.firstOrNull { it.interfaceName == link.name || link.address in it.addresses }?.network

    /**
     * Sends the magic packet of each of [macs] (six 0xff bytes, then the MAC sixteen times) to the
     * broadcast address of each of [links], [ROUNDS] times over. A link without a broadcast address
     * is skipped, and a failed send does not stop the others.
     */
    fun burst(macs: List<ByteArray>, links: List<LanLink>, send: (LanLink, InetAddress, ByteArray) -> Unit) {
        val packets = macs.map { mac -> ByteArray(6) { -1 } + ByteArray(16 * mac.size) { mac[it % mac.size] } }
        repeat(ROUNDS) {
            for (link in links) {
                val broadcast = link.broadcast ?: continue
                for (packet in packets) {
                    try { send(link, broadcast, packet) } catch (_: Exception) {}
                }
            }
        }
    }

    /** A dotted-quad IPv4 address, parsed without any name lookup; null for anything else. */
    private fun ipv4(host: String): Inet4Address? {
        val parts = host.trim().split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4) { i ->
            val part = parts[i].takeIf { p -> p.length in 1..3 && p.all { it in '0'..'9' } } ?: return null
            part.toInt().takeIf { it <= 255 }?.toByte() ?: return null
        }
        return InetAddress.getByAddress(bytes) as Inet4Address
    }
}

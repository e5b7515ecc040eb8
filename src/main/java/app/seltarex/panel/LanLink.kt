/*
 * Tests IPv4 subnet membership by comparing two addresses byte by byte under masks built from
 * prefixLength.
 */
package app.seltarex.panel

import java.net.Inet4Address
import java.net.InetAddress

/**
 * One IPv4 link on the local network: our address on it, its broadcast address, its interface name
 * and its subnet prefix.
 */
class LanLink(
    /** Our address on the link. */
    val address: Inet4Address,
    /** The subnet broadcast; null when the link has none. */
    val broadcast: InetAddress?,
    /** The interface name, e.g. `wlan0`. */
    val name: String,
    /** How many of the address's high bits the link's subnet keeps. */
    val prefixLength: Int,
) {
    /** Whether [other] lies in this link's subnet. */
    operator fun contains(other: Inet4Address): Boolean {
        val ours = address.address
        val bytes = other.address
        // The prefix is clamped to 0..32 and bits drops by 8 per byte; e.g. prefix 20 gives masks
        // ff, ff, f0, 00, and prefix 0 matches every address.
        var bits = prefixLength.coerceIn(0, 32)
        for (i in 0 until 4) {
            val mask = when {
                bits >= 8 -> 0xff
                bits <= 0 -> 0
                else -> (0xff shl (8 - bits)) and 0xff
            }
            // Infix and binds tighter than !=, so both sides are masked before comparing, and the
            // 8-bit mask cuts off sign extension from negative bytes.
            if (ours[i].toInt() and mask != bytes[i].toInt() and mask) return false
            bits -= 8
        }
        return true
    }
}

package app.seltarex.panel

import java.net.InetAddress
import org.json.JSONArray

// SKELETON: filled by its owner.
object WakePacket {
    fun parseMac(text: String): ByteArray? = TODO()
    fun macsFrom(array: JSONArray?): List<String>? = TODO()
    fun linksOnOwnNetwork(hosts: List<String>, links: List<LanLink>): List<LanLink> = TODO()
    fun <N> networkOwning(link: LanLink, candidates: List<NetCandidate<N>>): N? = TODO()
    fun burst(macs: List<ByteArray>, links: List<LanLink>, send: (LanLink, InetAddress, ByteArray) -> Unit): Unit = TODO()
}

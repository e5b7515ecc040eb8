package app.seltarex.panel

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WakePacketTest {
    private fun ip(text: String) = InetAddress.getByName(text) as Inet4Address

    @Test
    fun macsSubnetsNetworksAndPackets() {
        val mac = byteArrayOf(0xaa.toByte(), 0xbb.toByte(), 0xcc.toByte(), 1, 2, 0x0f)
        for (text in listOf("aa:bb:cc:01:02:0f", "AA-BB-CC-01-02-0F", " aabbcc01020f")) assertArrayEquals(text, mac, WakePacket.parseMac(text))
        for (text in listOf("aa:bb:cc:01:02", "aa:bb-cc:01:02:0f", "ga:bb:cc:01:02:0f", "aa:bb:cc:01:02:0f:10", "")) {
            assertNull(text, WakePacket.parseMac(text))
        }
        assertNull(WakePacket.macsFrom(null))
        assertEquals(listOf("aa:bb:cc:01:02:0f"), WakePacket.macsFrom(JSONArray(listOf("AA-BB-CC-01-02-0F", "nope", "aabbcc01020f"))))

        val wlan = LanLink(ip("192.168.1.20"), ip("192.168.1.255"), "wlan0", 24)
        val eth = LanLink(ip("10.0.0.5"), ip("10.0.0.255"), "eth0", 24)
        val bare = LanLink(ip("172.16.0.2"), null, "wlan1", 16)
        assertEquals(listOf(wlan), WakePacket.linksOnOwnNetwork(listOf("192.168.2.9", "192.168.1.7", "pc.example"), listOf(wlan, eth)))
        assertEquals("named", WakePacket.networkOwning(wlan, listOf(NetCandidate("other", "rmnet0", emptyList()), NetCandidate("named", "wlan0", emptyList()))))
        assertEquals("holding", WakePacket.networkOwning(wlan, listOf(NetCandidate("holding", null, listOf<InetAddress>(ip("192.168.1.20"))))))
        assertNull(WakePacket.networkOwning(eth, listOf(NetCandidate("named", "wlan0", emptyList()))))

        // The packet goes to each broadcast a few times; a failing link does not stop the others.
        val sent = ArrayList<Pair<InetAddress, ByteArray>>()
        WakePacket.burst(listOf(mac), listOf(eth, bare, wlan)) { link, to, packet ->
            if (link === eth) throw IOException("down")
            sent += to to packet
        }
        val packet = ByteArray(6) { -1 } + ByteArray(96) { mac[it % 6] }
        assertEquals(true, sent.size > 1 && sent.all { it.first == ip("192.168.1.255") && it.second.contentEquals(packet) })
    }
}

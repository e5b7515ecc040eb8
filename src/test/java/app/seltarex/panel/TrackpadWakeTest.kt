package app.seltarex.panel

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Uri
import java.io.File
import java.net.NetworkInterface
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// AgentLink reads Robolectric's clock, so the test can move it on.
@Config(instrumentedPackages = ["app.seltarex.panel.AgentLink"], shadows = [PanelWebView::class])
@RunWith(RobolectricTestRunner::class)
class TrackpadWakeTest {
    /** Runs [use] on the panel's `Android` bridge and key, with a computer claimed from [agent] at [hosts]. */
    private fun panel(agent: StandIn, hosts: List<String> = listOf("127.0.0.1"), use: (MainActivity.Bridge, String) -> Unit) {
        val link = Uri.parse(agent.pairLink)
        val pair = AgentLink.PairLink("desk", agent.fingerprint, link.getQueryParameter("port")!!.toInt(), hosts,
            link.getQueryParameter("code")!!)
        AgentLink(RuntimeEnvironment.getApplication()).apply { assertNull(claim(pair)); close() }
        val panel = PanelWebView.start()
        try { use(panel.bridge, panel.key) } finally { PanelWebView.stopAll() }
    }

    private fun StandIn.awaitCount(text: String, count: Int) {
        for (i in 0 until 500) if (linesWith(text).size < count) Thread.sleep(20)
        assertEquals(count, linesWith(text).size)
    }

    @Test
    fun trackpadTakesTheWifiSocketOnceOpen() = StandIn().use { agent ->
        panel(agent) { bridge, key ->
            for (i in 0 until 100) {
                if (agent.linesWith("/api/trackpad/socket 200 move").isNotEmpty()) break
                bridge.trackpad(key, "move", 1f, 0f, 0f)
                Thread.sleep(50)
            }
            bridge.trackpad(key, "click", 0f, 0f, 0f)
            agent.await("POST /api/trackpad/socket 200 click")
            // The first move went by HTTP while the socket was opening.
            assertTrue(agent.linesWith("POST /api/trackpad 200 move").isNotEmpty())
            assertTrue(agent.linesWith("POST /api/trackpad 200 click").isEmpty())
        }
    }

    @Test
    fun withoutSocketMovesArePostedMergedAndMacsRefreshedOncePerTenMinutes() = StandIn("--trackpad-socket", "off").use { agent ->
        panel(agent) { bridge, key ->
            bridge.trackpad(key, "click", 0f, 0f, 0f)
            repeat(5) { bridge.trackpad(key, "move", 2f, 1f, 0f) }
            agent.await("POST /api/trackpad 200 move 10.0,5.0")
            assertEquals(1, agent.linesWith("POST /api/trackpad 200 move").size)
            assertEquals(1, agent.linesWith("GET /api/wake/macs 200").size)
            // The refused socket was asked once, not once an event.
            agent.await("POST /api/trackpad/socket 404")
            assertEquals(1, agent.linesWith("POST /api/trackpad/socket").size)
            // Nine minutes on, the next POSTs still do not refresh the MACs; ten minutes on, one does.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(9))
            bridge.trackpad(key, "rightClick", 0f, 0f, 0f)
            bridge.trackpad(key, "mousedown", 0f, 0f, 0f)
            agent.await("POST /api/trackpad 200 mousedown")
            assertEquals(1, agent.linesWith("GET /api/wake/macs 200").size)
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
            bridge.trackpad(key, "mouseup", 0f, 0f, 0f)
            agent.awaitCount("GET /api/wake/macs 200", 2)
        }
    }

    @Test
    fun wakeSendsMagicPacketsOnTheLinkToTheComputer(): Unit = Namespace("sxw", "10.87.9.1", "10.87.9.2").use { lan ->
        var receiver: Process? = null
        try {
            // The computer's MACs are this machine's, the veth's end among them.
            val mac = NetworkInterface.getByName("sxw-h").hardwareAddress.joinToString("") { "%02x".format(it) }
            StandIn().use { agent ->
                panel(agent, listOf("127.0.0.1", lan.peer)) { bridge, key ->
                    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
                    shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = "sxw-h" })
                    receiver = ProcessBuilder(lan.exec + listOf(File(System.getProperty("java.home"), "bin/java").path,
                        "src/test/resources/WakeReceiver.java")).start()
                    val lines = receiver!!.inputStream.bufferedReader()
                    assertEquals("ready", lines.readLine())
                    assertTrue(bridge.canWake(key))
                    assertTrue(bridge.wakePc(key, agent.fingerprint))
                    assertTrue(generateSequence { lines.readLine() }.any { it == "ff".repeat(6) + mac.repeat(16) })
                }
            }
        } finally {
            receiver?.apply { destroy(); waitFor() }
        }
    }
}

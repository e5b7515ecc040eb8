package app.seltarex.panel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PanelWebView::class])
class PanelTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val usbKey get() = File(context.getExternalFilesDir(null), UsbKey.FILE)

    @After fun stopPanels() = PanelWebView.stopAll()

    @Test fun firstStartMovesStorageThenLoadsThePanel() {
        val panel = PanelWebView.start(firstStart = true)
        assertEquals("https://appassets.androidplatform.net/assets/www/storage-move.html", PanelWebView.urls.last())
        // The test plays the page: the https origin's storage is read, then written on the http origin.
        panel.client.onPageFinished(panel.web, PanelWebView.urls.last())
        shadowOf(panel.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"theme\\\":\\\"dark\\\"}\"")
        assertEquals("${PanelWebView.ORIGIN}/assets/www/storage-move.html", PanelWebView.urls.last())
        panel.client.onPageFinished(panel.web, PanelWebView.urls.last())
        assertTrue(PanelWebView.scripts.last().contains("JSON.parse(\"{\\\"theme\\\":\\\"dark\\\"}\")"))
        shadowOf(panel.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("${PanelWebView.ORIGIN}/assets/www/index.html", PanelWebView.urls.last())
        // Moved once: the next start goes straight to the panel, with the bridge and the console log.
        val again = PanelWebView.start()
        assertEquals(listOf("${PanelWebView.ORIGIN}/assets/www/index.html"), PanelWebView.urls)
        assertTrue(shadowOf(again.web).webChromeClient is ConsoleLogClient)
        assertEquals("[]", again.bridge.pcs(again.key))
        assertEquals("[]", again.bridge.pcs("wrong key"))
    }

    @Test fun assetsAreServedFromTheApkAndNothingElse() {
        val panel = PanelWebView.start()
        val page = panel.fetch("${PanelWebView.ORIGIN}/assets/www/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.bufferedReader().readText().contains("onAgentStream"))
        assertNull(panel.fetch("${PanelWebView.ORIGIN}/assets/www/missing.html")!!.data)
        assertEquals(403, panel.fetch("${PanelWebView.ORIGIN}/secret.txt")!!.statusCode)
        assertNull(panel.fetch("https://example.org/"))
    }

    @Test fun everyStringAndComponentResolves() {
        for (field in R.string::class.java.fields) assertTrue(field.name, context.getString(field.getInt(null)).isNotBlank())
        val pm = context.packageManager
        assertEquals(MainActivity::class.java.name, pm.getLaunchIntentForPackage(context.packageName)!!.component!!.className)
        for (link in listOf("seltarex://pair?v=1", "https://pairing-site.example/pair#v=1")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
            assertEquals(MainActivity::class.java.name, pm.resolveActivity(view, 0)!!.activityInfo.name)
        }
    }

    @Test fun proxyReachesTheAgentOnlyForThePanel(): Unit = StandIn("--name", "Desk").use { agent ->
        agent.installUsbKey(context)
        val panel = PanelWebView.start()
        val state = panel.fetch("${PanelWebView.ORIGIN}/agent/api/state", mapOf("X-SELTAREX-Panel" to "1"))!!
        assertEquals(200, state.statusCode)
        assertEquals("Desk", JSONObject(state.data.bufferedReader().readText()).getString("name"))
        assertEquals(403, panel.fetch("${PanelWebView.ORIGIN}/agent/api/state")!!.statusCode)
        agent.await("GET /api/state 200")
        assertEquals(1, agent.linesWith("GET /api/state").size)
        assertEquals("usb", panel.bridge.transport(panel.key))
    }

    @Test fun streamEventsReachThePageAndResumeByEventId(): Unit = StandIn().use { agent ->
        agent.installUsbKey(context)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        PanelWebView.start(controller)
        idleUntil("a stream event") { PanelWebView.scripts.any { "window.onAgentStream(\"stats\"" in it } }
        assertTrue(PanelWebView.scripts.any { "window.onAgentStream(\"open\", \"{\\\"route\\\":\\\"usb\\\"}\")" in it })
        controller.pause().resume()
        agent.await("GET /api/stream 200 resume after ")
    }

    @Test fun aFrameOfSeveralDataLinesKeepsItsLineBreaks(): Unit = StandIn("--usb-port", "8775").use { agent ->
        // The tunnel's far end is the test's, with the stand-in's certificate: one frame of two data lines.
        val pass = "agent-stand-in".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File("target/agent-test/agent.p12").inputStream().use { load(it, pass) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/api/stream") { ex ->
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { it.write("event: note\ndata: first\ndata: second\n\n".toByteArray()) }
            }
            start()
        }
        try {
            agent.installUsbKey(context)
            PanelWebView.start()
            idleUntil("the frame") { PanelWebView.scripts.any { "window.onAgentStream(\"note\"" in it } }
            assertTrue(PanelWebView.scripts.any { "window.onAgentStream(\"note\", \"first\\nsecond\")" in it })
        } finally { server.stop(0) }
    }

    @Test fun usbRefreshSavesTheComputerAndWifiReachesItWithoutTheCable() {
        StandIn().use { agent ->
            agent.installUsbKey(context)
            val panel = PanelWebView.start()
            panel.fetch("${PanelWebView.ORIGIN}/agent/api/state", mapOf("X-SELTAREX-Panel" to "1"))
            idleUntil("the pairing refresh") { panel.bridge.pcs(panel.key) != "[]" }
            val pc = JSONArray(panel.bridge.pcs(panel.key)).getJSONObject(0)
            assertEquals(agent.fingerprint, pc.getString(""))
            assertTrue(pc.getBoolean("active"))
            // The cable is gone: the saved computer answers over Wi-Fi.
            usbKey.delete()
            val state = panel.fetch("${PanelWebView.ORIGIN}/agent/api/state", mapOf("X-SELTAREX-Panel" to "1"))!!
            assertEquals(200, state.statusCode)
            assertEquals("wifi", panel.bridge.transport(panel.key))
        }
        // Pairing turned off on that computer: the next USB refresh forgets it.
        StandIn("--pairing", "off").use { agent ->
            agent.installUsbKey(context)
            val panel = PanelWebView.start()
            panel.fetch("${PanelWebView.ORIGIN}/agent/api/state", mapOf("X-SELTAREX-Panel" to "1"))
            idleUntil("the computer to be forgotten") { panel.bridge.pcs(panel.key) == "[]" }
        }
    }

    @Test fun savedComputersSwitchAndForget() {
        val prefs = context.getSharedPreferences(AgentLink.PAIRING_PREFS, Context.MODE_PRIVATE)
        val a = AgentLink.Pc("a".repeat(64), "Desk", listOf("127.0.0.2"), 8766, "t1")
        val b = AgentLink.Pc("b".repeat(64), "Laptop", listOf("127.0.0.3"), 8766, "t2")
        prefs.edit().putString("", JSONArray().put(a.json()).put(b.json()).toString()).putString("active", a.id).apply()
        val panel = PanelWebView.start()
        panel.bridge.selectPc(panel.key, b.id)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(panel.web).reloadInvocations)
        assertEquals(listOf(false, true), JSONArray(panel.bridge.pcs(panel.key)).let { l -> (0 until l.length()).map { l.getJSONObject(it).getBoolean("active") } })
        panel.bridge.selectPc(panel.key, "c".repeat(64))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(panel.web).reloadInvocations)
        panel.bridge.forgetPc(panel.key, b.id)
        val left = JSONArray(panel.bridge.pcs(panel.key)).getJSONObject(0)
        assertEquals(listOf(a.id, true), listOf(left.getString(""), left.getBoolean("active")))
    }

    @Test fun pairingLinkRules() {
        val fp = "ab".repeat(32)
        val link = AgentLink.PairLink.parse(Uri.parse("seltarex://pair?v=1&fp=${fp.uppercase()}&port=8766&code=ABC123&hosts=10.0.0.2,8.8.8.8,192.168.1.4&pc=Desk%20PC"))!!
        assertEquals(listOf(fp, 8766, "ABC123", listOf("10.0.0.2", "192.168.1.4"), "Desk PC", "ABAB ABAB"),
            listOf(link.fingerprint, link.port, link.code, link.hosts, link.pc, link.check))
        val web = AgentLink.PairLink.parse(Uri.parse("https://pairing-site.example/pair#v=1&fp=$fp&port=1&code=ABC123&hosts=172.16.0.1"))!!
        assertEquals(listOf("your computer", listOf("172.16.0.1")), listOf(web.pc, web.hosts))
        val good = "v=1&fp=$fp&port=8766&code=ABC123&hosts=10.0.0.2"
        for (bad in listOf("v=2", "fp=abc", "port=0", "port=65536", "code=ab!", "hosts=127.0.0.1", "hosts=10.0.0.256")) {
            val field = bad.substringBefore('=')
            val query = good.replace(Regex("$field=[^&]*"), bad)
            assertNull(bad, AgentLink.PairLink.parse(Uri.parse("seltarex://pair?$query")))
        }
        assertNull(AgentLink.PairLink.parse(Uri.parse("https://elsewhere.example/pair#$good")))
        assertTrue(listOf("10.1.2.3", "172.31.0.1", "192.168.0.1", "100.64.0.1").all(AgentLink.PairLink::isLocalAddress))
        assertTrue(listOf("172.32.0.1", "100.128.0.1", "1.2.3", "10.0.0.01a").none(AgentLink.PairLink::isLocalAddress))
    }
}

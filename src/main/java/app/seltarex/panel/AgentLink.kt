package app.seltarex.panel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.webkit.WebViewCompat

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Connects the panel to your computer, preferring a USB tether over Wi-Fi.
 *
 * Both routes speak the same HTTPS API with TLS pinned to the computer's
 * certificate; the route only affects reachability and latency.
 *
 * USB: 127.0.0.1:8765 on the phone is a tunnel to the agent. Always preferred.
 *
 * **Paired computers.** While on USB the pairing is refreshed from the
 * computer, so the panel knows each computer's Wi-Fi addresses, port, token
 * and certificate fingerprint and can switch to Wi-Fi when the cable is
 * unplugged. A pairing link can also be redeemed over Wi-Fi with [claim].
 */
class AgentLink(private val context: Context) {

    companion object {
        const val PAIRING_PREFS = "pairing"
        private const val USB_BASE = "https://127.0.0.1:8765"
        /** Default read timeout for streaming requests. */
        const val STREAM_READ_TIMEOUT = 8000

        // Hosts are plain addresses and trust comes from the pinned certificate,
        // so the host name is not checked.
        private val PINNED_HOSTNAME_VERIFIER = HostnameVerifier { _, _ -> true }
    }

    /** A computer the user has paired with, with everything needed to reach it again
     *  over Wi-Fi when the cable is unplugged. */
    class Pc(
        val id: String,
        val name: String,
        val hosts: List<String>,
        val port: Int,
        val token: String,
        /** MAC addresses the computer announced. Kept per computer so Wake only
         *  targets the computer it is asked for. */
        val macs: List<String> = emptyList(),
    ) {
        fun json(): JSONObject = JSONObject()
            .put("", id).put("name", name)
            .put("hosts", JSONArray(hosts)).put("port", port).put("token", token)
            .put("macs", JSONArray(macs))

        companion object {
            fun from(j: JSONObject) = Pc(
                id = j.getString(""), name = j.optString("name"),
                hosts = j.getJSONArray("hosts").let { a -> (0 until a.length()).map { a.getString(it) } },
                port = j.getInt("port"), token = j.getString("token"),
                // Older pairings may have no "macs".
                macs = j.optJSONArray("macs")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            )
        }
    }

    /**
     * What a `seltarex://pair` link carries, validated.
     *
     * Only LAN addresses are kept, and every connection made for the link is
     * pinned to the fingerprint it carries, so a host without that certificate
     * fails the handshake.
     */
    class PairLink(val pc: String, val fingerprint: String, val port: Int, val hosts: List<String>, val code: String) {
        /** First eight hex digits of the fingerprint, in quads. */
        val check: String get() = fingerprint.take(8).uppercase().chunked(4).joinToString(" ")

        companion object {
            private val FINGERPRINT = Regex("[0-9a-f]{64}")
            private val CODE = Regex("[A-Z0-9]{6,32}")

            fun isLocalAddress(host: String): Boolean {
                val p = host.split('.').map { it.toIntOrNull()?.takeIf { v -> it.length in 1..3 && v in 0..255 } ?: return false }
                if (p.size != 4) return false
                return p[0] == 10 ||
                    (p[0] == 172 && p[1] in 16..31) ||
                    (p[0] == 192 && p[1] == 168) ||
                    (p[0] == 100 && p[1] in 64..127)
            }

            fun parse(uri: Uri?): PairLink? {
                if (uri == null) return null
                // Accept both forms: a bare pairing deep link, or the web page
                // carrying it in the fragment.
                val frag = when {
                    uri.scheme == "https" && uri.host == "pairing-site.example" &&
                        uri.path?.startsWith("/pair") == true -> uri.encodedFragment
                    uri.scheme == "seltarex" && uri.host == "pair" -> uri.encodedQuery
                    else -> return null
                } ?: return null

                val q = frag.split('&').mapNotNull {
                    val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i) to Uri.decode(it.substring(i + 1))
                }.toMap()
                if (q["v"] != "1") return null
                val fingerprint = q["fp"]?.lowercase()?.takeIf { FINGERPRINT.matches(it) } ?: return null
                val port = q["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
                val code = q["code"]?.takeIf { CODE.matches(it) } ?: return null
                val hosts = (q["hosts"] ?: "").split(',').map { it.trim() }.filter { isLocalAddress(it) }.take(8)
                if (hosts.isEmpty()) return null
                val pc = q["pc"]?.filter { it.code >= 0x20 }?.take(64).orEmpty().ifBlank { "your computer" }
                return PairLink(pc, fingerprint, port, hosts, code)
            }
        }
    }

    /** Why an inline claim did not happen, phrased for the user. */
    sealed class PairFailure {
        /** Nothing answered at any of the offered addresses. */
        data class Unreachable(val pc: String, val hosts: List<String>) : PairFailure()

        /** The certificate at the address is not the one in the link. */
        data class WrongCertificate(val pc: String) : PairFailure()

        /** The computer rejected the code: it expired, was cancelled, or was
            already used. */
        data class CodeRejected(val pc: String) : PairFailure()

        data class BadAnswer(val pc: String, val code: Int) : PairFailure()

        fun message(context: Context): String = when (this) {
            is Unreachable -> context.getString(R.string.pair_failed_unreachable, pc, hosts.joinToString())
            is CodeRejected -> context.getString(R.string.pair_failed_code, pc)
            is BadAnswer -> context.getString(R.string.pair_failed_answer, pc, code)
            is WrongCertificate -> context.getString(R.string.pair_failed_certificate)
        }
    }

    /** Which path carried the last request. */
    enum class Route { USB, WIFI, NONE }

    @Volatile private var factory: Pair<String, SSLSocketFactory>? = null

    /** Index of the last host of the active computer that answered over Wi-Fi;
        it is tried first next time. */
    @Volatile internal var preferredHost: Int = 0
    /** Throttles the best-effort pairing refresh to once per minute. */
    @Volatile private var lastPair = 0L

    private val prefs = context.getSharedPreferences(PAIRING_PREFS, Context.MODE_PRIVATE)
    private val appVersion: String = context.packageManager
        .getPackageInfo(context.packageName, 0).versionName ?: ""

    /** All computers this phone has paired with. */
    @Volatile private var pcs: List<Pc> = loadPcs()
    /** The computer the panel is talking to. `null` before anyone has paired. */
    @Volatile private var activeId: String? = prefs.getString("active", null)
    /** Path of the last request. */
    @Volatile var route: Route = Route.NONE
        private set

    private val pcsLock = Any()

    /** Hex of the first six bytes of a SHA-256 of the Android ID. */
    private val deviceId: String = MessageDigest.getInstance("SHA-256")
        .digest((Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown").toByteArray())
        .take(6).joinToString("") { "%02x".format(it) }

    private val deviceModel: String =
        "${Build.MANUFACTURER} ${Build.MODEL}".filter { it.code in 0x20..0x7e }.trim().take(40)

    /** WebView package and version, empty when unknown. */
    private val webViewInfo: String = runCatching {
        WebViewCompat.getCurrentWebViewPackage(context)?.let {
            "${it.packageName}/${it.versionName ?: ""}".filter { c -> c.code in 0x20..0x7e }.trim().take(80)
        } ?: ""
    }.getOrDefault("")

    private val background: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Migrates a single-computer pairing saved under the old keys into the
     * list format.
     */
    private fun loadPcs(): List<Pc> {
        if (!prefs.contains("") && prefs.getBoolean("enabled", false)) {
            val fp = prefs.getString("fingerprint", null)
            val token = prefs.getString("token", null)
            if (fp != null && token != null) {
                val pc = Pc(
                    fp,
                    prefs.getString("", "") ?: "",
                    prefs.getString("hosts", "")!!.split(',').filter { it.isNotBlank() },
                    prefs.getInt("port", 8766),
                    token,
                )
                prefs.edit().clear().putString("", JSONArray().put(pc.json()).toString())
                    .putString("active", fp).apply()
            }
        }
        return try {
            val a = JSONArray(prefs.getString("", "[]"))
            (0 until a.length()).mapNotNull { runCatching { Pc.from(a.getJSONObject(it)) }.getOrNull() }
        } catch (_: Exception) { emptyList() }
    }

    private fun savePcs(list: List<Pc>, active: String?) {
        pcs = list; activeId = active
        val a = JSONArray(); list.forEach { a.put(it.json()) }
        prefs.edit().putString("", a.toString()).putString("active", active).apply()
    }

    internal fun activePc(): Pc? = pcs.firstOrNull { it.id == activeId } ?: pcs.firstOrNull()

    /** TLS that only accepts a server certificate whose SHA-256 matches [fp]. */
    internal fun pinnedFactory(fp: String): SSLSocketFactory {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                throw CertificateException("client certificates are not accepted")
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val leaf = chain.firstOrNull() ?: throw CertificateException("no server certificate")
                val actual = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    .joinToString("") { "%02x".format(it) }
                if (!actual.equals(fp, ignoreCase = true)) throw CertificateException("certificate does not match the pin")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val sc = SSLContext.getInstance("TLS")
        sc.init(null, arrayOf<TrustManager>(tm), SecureRandom())
        return sc.socketFactory
    }

    @Volatile private var usbFactory: Pair<String, SSLSocketFactory>? = null

    /** Every computer the panel has paired with, as JSON. */
    fun pcsJson(): String {
        val active = activePc()?.id
        val arr = JSONArray()
        pcs.forEach { arr.put(JSONObject().put("", it.id).put("name", it.name).put("active", it.id == active)) }
        return arr.toString()
    }

    fun select(id: String): Boolean {
        synchronized(pcsLock) {
            if (pcs.none { it.id == id }) return false
            savePcs(pcs, id)
            factory = null; preferredHost = 0; trackpadSocket.close()
            return true
        }
    }

    fun forget(id: String) {
        synchronized(pcsLock) {
            val left = pcs.filterNot { it.id == id }
            // If the active one was removed, fall back to the next.
            val active = if (activeId == id) left.firstOrNull()?.id else activeId
            savePcs(left, active); trackpadSocket.close()
        }
    }

    /** `Last-Event-ID` header for resuming a stream from this computer, if there is one. */
    private fun streamResume(resumeFor: (String) -> String?, fp: String) =
        resumeFor(fp)?.let { mapOf("Last-Event-ID" to it) } ?: emptyMap()

    /**
     * Opens a streaming GET to the agent, preferring USB when available.
     *
     * A USB answer is used unless it is a non-200 answer for the bridge stream
     * while a different computer is active; then the active computer is tried
     * over Wi-Fi, and if it answers, the USB reply's body is closed. `route` is
     * updated for whichever path is returned.
     */
    fun stream(
        path: String, readTimeoutMs: Int = STREAM_READ_TIMEOUT,
        resumeFor: (String) -> String? = NoEventId,
    ): Stream? {
        val pc = activePc()
        var offline: Stream? = null

        // USB first; the fingerprint comes from the tunnel's pin.
        UsbKey.pin(context)?.let { fp ->
            usb("GET", path, readTimeoutMs, headers = streamResume(resumeFor, fp), pin = fp)?.let {
                if (it.code == 200 || path != "/api/bridge/stream" || pc == null || pc.id == fp) {
                    route = Route.USB
                    return Stream(Route.USB, it, fp)
                }
                offline = Stream(Route.USB, it, fp) // kept in case Wi-Fi does not answer either
            }
        }

        if (pc != null) {
            wifi("GET", path, readTimeoutMs, target = pc, headers = streamResume(resumeFor, pc.id))?.let {
                offline?.reply?.body?.close()
                route = Route.WIFI; return Stream(Route.WIFI, it, pc.id)
            }
        }
        if (offline != null) route = Route.USB
        return offline
    }

    /** A streaming reply, with its route and the id of the computer it comes from. */
    class Stream(val route: Route, val reply: Reply, val computer: String)

    fun request(method: String, pathAndQuery: String): Reply = request(method, pathAndQuery, null, null)

    fun request(method: String, pathAndQuery: String, body: ByteArray?, contentType: String?): Reply {
        // Clipboard bridge posts may fall back from USB to the paired computer.
        if (method == "POST" && pathAndQuery == "/api/bridge/clipboard") {
            return sendBridgeClipboard(pathAndQuery, body, contentType)
        }
        // Try USB first, regardless of pairing: the cable is its own authentication.
        usb(method, pathAndQuery, body = body, contentType = contentType)?.let {
            route = Route.USB
            maybePair() // best-effort; a failure just means stale Wi-Fi data
            return it // 502/503 flow straight to the user: picking another computer over a live cable is dangerous
        }
        // USB is not reachable. Wi-Fi needs a pairing: without one there is no
        // computer to send the token to.
        wifi(method, pathAndQuery, body = body, contentType = contentType)?.let {
            route = Route.WIFI
            maybeRefreshMacs()
            return it
        }
        route = Route.NONE
        return Reply(503, "application/json", "{\"error\":\"offline\"}".byteInputStream())
    }

    /** The one computer notification diagnostics are meant for. USB is used only
        when its pin belongs to the active computer, or when none is paired. */
    internal class NotificationTarget(val paired: Pc?, val usbPin: String?) {
        val identity: String? get() = paired?.id ?: usbPin
    }

    internal fun notificationTarget(): NotificationTarget {
        val active = activePc()
        val usb = UsbKey.pin(context)
        val usbPin = usb?.takeIf { active == null || active.id == it }
        return NotificationTarget(active, usbPin)
    }

    /** Uses one computer identity for both GET and POST. USB is tried only with
        [NotificationTarget.usbPin]; when neither path answers the result is a 503. */
    internal fun requestNotification(target: NotificationTarget, body: ByteArray?): Reply {
        val method = if (body == null) "GET" else "POST"
        val path = if (body == null) "/api/config" else "/api/bridge/notification"
        val contentType = body?.let { "application/json" }
        target.usbPin?.let { usb(method, path, body = body, contentType = contentType, pin = it) }?.let { return it }
        target.paired?.let { wifi(method, path, body = body, contentType = contentType, target = it) }?.let { return it }
        return Reply(503, "application/json", "".byteInputStream())
    }

    /**
     * Posts to the clipboard bridge over USB first. If the USB computer is not
     * the paired one and its answer allows a fallback, the paired computer is
     * tried over Wi-Fi.
     */
    private fun sendBridgeClipboard(path: String, body: ByteArray?, contentType: String?): Reply {
        val usbFingerprint = UsbKey.pin(context)
        val paired = activePc()
        // When the USB computer is the paired one there is no other source to try.
        val usb = usbFingerprint?.let { usb("POST", path, body = body, contentType = contentType, pin = it) }
        if (usb != null && (paired == null || paired.id == usbFingerprint || !BridgeClip.canFallBackFromUsb(usb.code))) {
            route = Route.USB; return usb
        }
        val wifi = paired?.let { wifi("POST", path, body = body, contentType = contentType, target = it) }
        if (wifi != null) {
            try { usb?.body?.close() } catch (_: Exception) {}
            route = Route.WIFI; return wifi
        }
        if (usb != null) { route = Route.USB; return usb }
        route = Route.NONE
        return Reply(503, "application/json", "{\"error\":\"offline\"}".byteInputStream())
    }

    /** A trackpad event waiting for the HTTP fallback. */
    private class TrackpadEvent(val type: String, var dx: Float, var dy: Float, var delta: Float)

    val trackpadSocket = TrackpadSocket(this)
    private val pendingEvents = java.util.ArrayDeque<TrackpadEvent>()
    private val httpTrackpadLock = Any()
    private var inFlight = false

    fun sendTrackpad(type: String, dx: Float, dy: Float, delta: Float) {
        if (route == Route.USB || !trackpadSocket.send(type, dx, dy, delta)) coalesceHttpTrackpad(type, dx, dy, delta)
    }

    // Only one HTTP trackpad POST is in flight at a time; meanwhile consecutive
    // moves or scrolls are merged into the queued tail.
    private fun coalesceHttpTrackpad(type: String, dx: Float, dy: Float, delta: Float) {
        synchronized(httpTrackpadLock) {
            if (inFlight) {
                val tail = pendingEvents.peekLast()
                if (tail != null && tail.type == type && (type == "move" || type == "scroll")) {
                    tail.dx += dx; tail.dy += dy; tail.delta += delta
                } else pendingEvents.addLast(TrackpadEvent(type, dx, dy, delta))
                return
            }
            inFlight = true
        }
        dispatchHttpTrackpad(type, dx, dy, delta)
    }

    private fun dispatchHttpTrackpad(type: String, dx: Float, dy: Float, delta: Float) {
        background.execute {
            try {
                val body = ("{\"type\":\"" + type + "\",\"dx\":" + dx + ",\"dy\":" + dy + ",\"delta\":" + delta + "}").toByteArray()
                val reply = request("POST", "/api/trackpad", body, "application/json")
                try { reply.body.close() } catch (_: Exception) {}
            } finally {
                val next = synchronized(httpTrackpadLock) {
                    pendingEvents.pollFirst() ?: run { inFlight = false; null }
                }
                next?.let { dispatchHttpTrackpad(it.type, it.dx, it.dy, it.delta) }
            }
        }
    }

    /** Sends over the USB tunnel; null when nothing usable answered. */
    private fun usb(
        method: String,
        pathAndQuery: String,
        readTimeout: Int = 4000,
        body: ByteArray? = null,
        contentType: String? = null,
        headers: Map<String, String> = emptyMap(),
        pin: String? = UsbKey.pin(context),
    ): Reply? = try {
        val c = usbConnection(pathAndQuery, pin)
        c.connectTimeout = 400
        headers.forEach { (name, value) -> c.setRequestProperty(name, value) }
        val reply = send(c, method, readTimeout, body, contentType)
        // A 401 means the bearer was not accepted on this path: treat it as no
        // answer so the caller can try Wi-Fi.
        if (reply.code == 401) {
            reply.body.close()
            null
        } else reply
    } catch (_: Exception) { null }

    private fun usbConnection(pathAndQuery: String, pin: String? = UsbKey.pin(context)): HttpURLConnection {
        // Without a pin the caller treats USB as unavailable.
        val fingerprint = pin ?: throw IOException("no USB pin yet")
        val fact = usbFactory?.takeIf { it.first == fingerprint }?.second
            ?: pinnedFactory(fingerprint).also { usbFactory = fingerprint to it }
        return (URL(USB_BASE + pathAndQuery).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = fact
            hostnameVerifier = PINNED_HOSTNAME_VERIFIER
            setRequestProperty("Authorization", "Bearer ${UsbKey.get(context)}")
        }
    }

    /** Tries each address of the target computer (the active one when [target] is
        null) in turn and returns the first answer. For the active computer the
        host that answered last is tried first. */
    private fun wifi(
        method: String,
        pathAndQuery: String,
        readTimeout: Int = 4000,
        body: ByteArray? = null,
        contentType: String? = null,
        target: Pc? = null,
        headers: Map<String, String> = emptyMap(),
    ): Reply? {
        val pc = target ?: activePc() ?: return null
        val hosts = pc.hosts; val token = pc.token; val fp = pc.id; val port = pc.port
        if (hosts.isEmpty()) return null
        val fact = factory?.takeIf { it.first == fp }?.second
            ?: pinnedFactory(fp).also { factory = fp to it }
        for (i in hosts.indices.sortedWith(WifiHostComparator(target, this))) {
            val h = hosts[i]
            try {
                val c = (URL("https://$h:$port$pathAndQuery").openConnection() as HttpsURLConnection).apply {
                    sslSocketFactory = fact
                    hostnameVerifier = PINNED_HOSTNAME_VERIFIER
                    connectTimeout = 1500
                    setRequestProperty("Authorization", "Bearer $token")
                    headers.forEach { (name, value) -> setRequestProperty(name, value) }
                }
                val reply = send(c, method, readTimeout, body, contentType)
                // Only requests for the active computer move the preferred host.
                if (target == null) preferredHost = i
                return reply
            } catch (_: Exception) { continue }
        }
        return null
    }

    private fun send(
        c: HttpURLConnection,
        method: String,
        readTimeout: Int = 4000,
        body: ByteArray? = null,
        contentType: String? = null,
    ): Reply {
        try {
            return exchange(c, method, readTimeout, body, contentType)
        } catch (error: Exception) {
            c.disconnect()
            throw error
        }
    }

    private fun exchange(
        c: HttpURLConnection,
        method: String,
        readTimeout: Int,
        body: ByteArray?,
        contentType: String?,
    ): Reply {
        val isPost = method == "POST"
        c.instanceFollowRedirects = false
        c.requestMethod = method
        // Identify the app version and a hashed device id to the computer.
        c.setRequestProperty("X-SELTAREX-App", appVersion)
        c.setRequestProperty("X-SELTAREX-Device", deviceId)
        c.setRequestProperty("X-SELTAREX-Model", deviceModel)
        // The panel's own WebView, when known.
        if (webViewInfo.isNotEmpty()) c.setRequestProperty("X-SELTAREX-WebView", webViewInfo)
        // POSTs get a fixed, longer read timeout than the caller's.
        c.readTimeout = if (isPost) 30_000 else readTimeout
        c.useCaches = false // a shaky network must be probed live, never answered from disk

        // Bodies are fully buffered by the caller, so a fixed length is used.
        if (isPost) {
            c.doOutput = true
            if (contentType != null && body != null) c.setRequestProperty("Content-Type", contentType)
            c.setFixedLengthStreamingMode(body?.size ?: 0)
            c.connect() // a computer that cannot be reached has received nothing: not unknown
            try {
                // Close the upload stream before reading the response.
                c.outputStream.use { os -> if (body != null) os.write(body) }
            } catch (error: IOException) {
                // A failed upload may still have been partially received, so the
                // outcome is reported as unknown rather than retried.
                return unknownPost(c)
            }
        }

        val code = try { c.responseCode } catch (error: IOException) {
            if (!isPost) throw error
            return unknownPost(c)
        }
        if (code !in 100..599 || (code in 300..399)) {
            try { (if (code >= 400) c.errorStream else c.inputStream)?.close() } catch (_: Exception) {}
            c.disconnect()
            return Reply(502, "application/json", "{\"error\":\"unexpected response\"}".byteInputStream())
        }

        val stream = (if (code >= 400) c.errorStream else c.inputStream) ?: ByteArrayInputStream(ByteArray(0))
        // Only these security headers are passed on with the reply. URLConnection
        // exposes response headers individually, so they are copied by name.
        val headers = listOf("Content-Security-Policy", "X-Content-Type-Options")
            .mapNotNull { name -> c.getHeaderField(name)?.let { name to it } }.toMap()
        return Reply(code, c.contentType, stream, headers)
    }

    private fun unknownPost(c: HttpURLConnection): Reply {
        c.disconnect()
        return Reply(504, "application/json",
            """{"ok":false,"error":"The command result is unknown; check the computer before retrying"}""".byteInputStream())
    }

    class Reply(val code: Int, val contentType: String?, val body: InputStream, val headers: Map<String, String> = emptyMap())

    /** Limits how often MAC addresses are refreshed over Wi-Fi. */
    private val macRefreshThrottle = RefreshThrottle(600_000L)

    private fun maybeRefreshMacs() {
        val pc = activePc() ?: return
        if (!macRefreshThrottle.allow(pc.id, System.currentTimeMillis())) return
        try {
            background.execute { try { refreshMacs(pc) } catch (_: Exception) {} }
        } catch (_: RejectedExecutionException) {}
    }

    private fun refreshMacs(pc: Pc) {
        val reply = wifi("GET", "/api/wake/macs", target = pc) ?: return
        if (reply.code != 200) { reply.body.close(); return }
        val macs = reply.body.use { stream ->
            WakePacket.macsFrom(JSONObject(stream.bufferedReader().readText()).optJSONArray("macs"))
        } ?: return
        synchronized(pcsLock) {
            val stored = pcs.firstOrNull { it.id == pc.id }
            if (closed || stored == null || stored.macs == macs) return
            savePcs(pcs.map { if (it.id == pc.id) Pc(it.id, it.name, it.hosts, it.port, it.token, macs) else it }, activeId)
        }
    }

    /** Set by [close]; after that, stored pairings are no longer updated. */
    private var closed = false

    /** Site-local IPv4 addresses of the phone's active interfaces. */
    private fun lanLinks(): List<LanLink> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces() ?: Collections.emptyEnumeration())
            .filter { it.isUp && !it.isLoopback && (it.name.startsWith("wlan") || it.name.startsWith("")) }
            .flatMap { nic ->
                nic.interfaceAddresses.mapNotNull { ia ->
                    val ip = ia.address as? Inet4Address ?: return@mapNotNull null
                    if (!ip.isSiteLocalAddress) return@mapNotNull null
                    LanLink(ip, ia.broadcast, nic.name, ia.networkPrefixLength.toInt())
                }
            }
    } catch (_: Exception) { emptyList() }

    /** The Android network that owns [link], so a wake socket can be bound to it. */
    private fun networkOwning(link: LanLink): Network? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        WakePacket.networkOwning(link, cm.allNetworks.map { network ->
            val props = cm.getLinkProperties(network)
            NetCandidate(network, props?.interfaceName, props?.linkAddresses?.map { it.address } ?: emptyList())
        })
    } catch (_: Exception) { null }

    private fun wakeTargets(pc: Pc): List<Pair<LanLink, Network>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return emptyList()
        return WakePacket.linksOnOwnNetwork(pc.hosts, lanLinks())
            .mapNotNull { link -> networkOwning(link)?.let { link to it } }
    }

    /** Whether there is anything *to aim at*: a stored MAC and a link left to
        send through. */
    fun canWake(): Boolean {
        val pc = activePc() ?: return false
        return pc.macs.isNotEmpty() && wakeTargets(pc).isNotEmpty()
    }

    /**
     * Sends the wake broadcasts on the background thread and reports whether
     * they were handed off for sending; whether the computer woke is not known
     * here.
     */
    fun wake(id: String): Boolean {
        val pc = pcs.firstOrNull { it.id == id } ?: return false
        val macs = pc.macs.mapNotNull(WakePacket::parseMac)
        val targets = wakeTargets(pc)
        if (macs.isEmpty() || targets.isEmpty()) return false
        val bySource = targets.toMap()
        return try {
            background.execute {
                WakePacket.burst(macs, targets.map { it.first }, { source: LanLink, broadcast: java.net.InetAddress, packet: ByteArray ->
                    DatagramSocket().use { socket ->
                        // Send through the network that owns the link rather than
                        // the default route.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) bySource.getValue(source).bindSocket(socket)
                        socket.broadcast = true
                        socket.send(DatagramPacket(packet, packet.size, broadcast, 9))
                    }
                })
            }
            true
        } catch (_: RejectedExecutionException) { false }
    }

    /**
     * Refreshes the Wi-Fi pairing from the computer over USB, at most once a
     * minute.
     */
    private fun maybePair() {
        val now = System.currentTimeMillis()
        if (now - lastPair < 60_000) return
        lastPair = now
        try {
            background.execute {
                try { refreshPairing(usbConnection("/api/pair")) } catch (_: Exception) {}
            }
        } catch (_: RejectedExecutionException) {
            // The executor has been shut down.
        }
    }

    private fun refreshPairing(c: HttpURLConnection) {
        try { readPairing(c) } finally { c.disconnect() }
    }

    private fun readPairing(c: HttpURLConnection) {
        c.instanceFollowRedirects = false
        c.connectTimeout = 800
        c.readTimeout = 3000
        if (c.responseCode != 200) {
            try { (if (c.responseCode >= 400) c.errorStream else c.inputStream)?.close() } catch (_: Exception) {}
            return
        }
        val o = JSONObject(c.inputStream.use { stream -> stream.bufferedReader().readText() })
        val pcName = o.optString("name")
        if (!o.optBoolean("enabled")) {
            // Pairing is off on that computer: forget the saved computers with its name.
            if (pcName.isNotEmpty()) synchronized(pcsLock) {
                val remaining = pcs.filter { it.name != pcName }
                if (closed || remaining.size == pcs.size) return@synchronized
                val next = remaining.firstOrNull { it.id == activeId }?.id ?: remaining.firstOrNull()?.id
                savePcs(remaining, next)
            }
            return
        }
        val ha = o.getJSONArray("hosts")
        val fp = o.getString("fingerprint")
        var macs: List<String>? = WakePacket.macsFrom(o.optJSONArray("macs"))
        synchronized(pcsLock) {
            if (closed) return@synchronized
            val hosts = (0 until ha.length()).map { ha.getString(it) }
            val port = o.getInt("port")
            val token = o.getString("token")
            // Keep the stored MACs when the answer carries none.
            macs = macs ?: pcs.firstOrNull { it.id == fp }?.macs ?: emptyList()
            val fresh = Pc(fp, pcName, hosts, port, token, macs!!)
            // Replace by name as well as id, so a computer with a new certificate
            // does not leave a stale entry behind.
            val rest = pcs.filter { it.id != fresh.id && (pcName.isEmpty() || it.name != pcName) }
            savePcs(rest + fresh, fresh.id)
        }
    }

    fun close() {
        synchronized(pcsLock) {
            closed = true
        }
        trackpadSocket.close()
        background.shutdownNow()
    }

    /** Name of the computer the panel is active against, or null before pairing. */
    fun pairedPc(): String? = activePc()?.name

    /**
     * Redeems the code from a pairing link, trying each offered address in turn.
     *
     * The connection is pinned to the fingerprint the link names, so a host that
     * does not hold that certificate fails the handshake before the code is
     * sent. Returns null once the computer is saved and active.
     */
    fun claim(link: PairLink): PairFailure? {
        val pinned = pinnedFactory(link.fingerprint)
        var failure: PairFailure = PairFailure.Unreachable(link.pc, link.hosts)

        for (host in link.hosts) {
            try {
                val c = (URL("https://$host:${link.port}/api/pair/claim").openConnection() as HttpsURLConnection).apply {
                    instanceFollowRedirects = false
                    sslSocketFactory = pinned
                    hostnameVerifier = PINNED_HOSTNAME_VERIFIER
                    connectTimeout = 3000
                    readTimeout = 8000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-SELTAREX-Model", deviceModel)
                }
                c.outputStream.use { it.write(JSONObject().put("code", link.code).toString().toByteArray()) }

                failure = when (c.responseCode) {
                    200 -> {
                        // The answer must name the fingerprint the link pinned.
                        val o = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                        if (!o.optString("fingerprint").equals(link.fingerprint, ignoreCase = true))
                            return PairFailure.WrongCertificate(link.pc)

                        // Keep only LAN addresses from the answer; fall back to
                        // the link's when none remain.
                        val answered = o.optJSONArray("hosts")
                        val hosts = answered?.let { a -> (0 until a.length()).map { a.getString(it) } }
                            ?.filter { PairLink.isLocalAddress(it) }
                            ?.takeIf { it.isNotEmpty() } ?: link.hosts
                        val macs = WakePacket.macsFrom(o.optJSONArray("macs"))

                        synchronized(pcsLock) {
                            val id = link.fingerprint.lowercase()
                            val pc = Pc(id, link.pc, hosts, o.optInt("port", link.port), o.getString("token"),
                                macs ?: pcs.firstOrNull { it.id == id }?.macs ?: emptyList())
                            savePcs(pcs.filterNot { it.id == pc.id } + pc, pc.id)
                            factory = null
                            // Indices into the replaced host list mean nothing
                            // for the new one.
                            preferredHost = 0
                        }
                        return null
                    }
                    403 -> { c.disconnect(); return PairFailure.CodeRejected(link.pc) }
                    else -> PairFailure.BadAnswer(link.pc, c.responseCode).also { c.disconnect() }
                }
            } catch (_: SSLException) {
                // The certificate at this address is not the pinned one.
                failure = PairFailure.WrongCertificate(link.pc)
            } catch (_: Exception) {
                // This address did not answer. The next may.
            }
        }
        return failure
    }
}

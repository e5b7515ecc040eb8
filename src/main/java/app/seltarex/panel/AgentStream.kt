package app.seltarex.panel

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap

/**
 * A long-lived Server-Sent Events subscription to the agent, with automatic reconnect.
 *
 * The payload is opaque here: the owner decides what a frame means.
 */
internal class AgentStream(
    private val link: AgentLink,
    private val path: String = "/api/stream",
    private val readTimeoutMs: Int = AgentLink.STREAM_READ_TIMEOUT,
    private val retryMinMs: Long = 2_000,
    private val retryMaxMs: Long = 2_000,
    private val refusedRetryMs: Long = 2_000,
    private val onFailure: ((Int?) -> Unit)? = null,
    private val rotateOnWifi: Boolean = true,
    private val wifiRotateMs: Long = WIFI_ROTATE_MS,
    private val eventIds: EventIds? = null,
    private val deliver: (String, String) -> Unit,
) {
    /**
     * Volatile because live() reads these fields outside the gate.
     */
    @Volatile
    private var current: Closeable? = null
    @Volatile
    private var generation = 0
    @Volatile
    private var running = false
    private var thread: Thread? = null
    // Guards `running`, `generation`, `thread` and, write-side, `current`. Frames are delivered
    // under it, so once stop() returns no frame of this subscription is delivered any more.
    private val gate = Any()

    fun start() {
        synchronized(gate) {
            if (running) return
            running = true
            // A loop from an earlier start sees a different generation and exits.
            val gen = ++generation
            // start() runs after the lock is released, and only when this call set running.
            Thread({ loop(gen) }, "agent-stream").apply { isDaemon = true }.also { thread = it }
        }.start()
    }

    fun stop() {
        val (socket, worker) = synchronized(gate) {
            running = false
            // Bumping the generation also ends a loop that a later start() could otherwise revive.
            generation++
            val conn = current
            current = null
            val w = thread
            thread = null
            conn to w
        }
        // Frees a loop blocked in a read immediately instead of within one read timeout.
        try {
            socket?.close()
        } catch (ignored: Exception) { }
        // Wakes a loop sleeping in the retry delay.
        worker?.interrupt()
    }

    // Drops the frame when this subscription has been stopped or superseded.
    private fun dispatch(gen: Int, event: String, data: String) = synchronized(gate) {
        if (running && gen == generation) deliver(event, data)
    }

    /**
     * Hands over one whole frame and its id under the gate, so a frame read off a stopped or
     * superseded subscription is dropped, and the id is recorded together with the data it
     * belongs to.
     */
    private fun endFrame(gen: Int, computer: String, event: String, data: String?, id: String?) {
        synchronized(gate) {
            if (!running || gen != generation) return
            data?.let { deliver(event, it) }
            id?.let { eventIds?.set(computer, it) }
        }
    }

    private fun loop(gen: Int) {
        var attempt = 0
        val live = { running && gen == generation }
        while (live()) {
            var socket: Closeable? = null
            var connected = false
            var httpCode: Int? = null
            var transportFailure = false
            try {
                // The id lookup lets the link resume from the last id recorded for that computer.
                val result = link.stream(path, readTimeoutMs) { computer -> eventIds?.get(computer) }
                    ?: throw IOException("offline")
                val route = result.route
                val response = result.reply
                val computer = result.computer
                // A non-200 reply closes its body and is treated as a failed connect. The code
                // decides the delay and is passed to onFailure.
                if (response.code != 200) {
                    httpCode = response.code
                    response.body.close()
                    throw IOException("HTTP ${response.code}")
                }
                // Publish the body only while still live, so stop() can close it.
                synchronized(gate) {
                    if (live()) {
                        socket = response.body
                        current = socket
                        connected = true
                    }
                }
                // Stopped before publishing: stop() never saw this body, so it is closed here.
                if (!connected) {
                    response.body.close()
                    return
                }
                BufferedReader(InputStreamReader(response.body, Charsets.UTF_8), 8 * 1024).use { reader ->
                    // Liveness is checked around every read; stop() closes the socket to unblock readLine.
                    if (!live()) {
                        return
                    }
                    // The route is sent lowercase, e.g. WIFI gives {"route":"wifi"}.
                    dispatch(gen, "open", """{"route":"${route.name.lowercase()}"}""")
                    // Start of this connection, for the Wi-Fi rotation.
                    val since = System.currentTimeMillis()
                    val data = StringBuilder()
                    var event = "message"
                    var id: String? = null
                    while (live()) {
                        // End of stream ends the connection normally. "close" follows and the
                        // retry comes after 300 ms.
                        val line = reader.readLine() ?: break
                        if (!live()) break
                        when {
                            line.isEmpty() -> {
                                // A frame with only an id still records the id. Data is passed as
                                // null when empty.
                                if (data.isNotEmpty() || id != null) endFrame(
                                    gen, computer, event,
                                    data.toString().takeIf { data.isNotEmpty() }, id
                                )
                                event = "message"
                                data.setLength(0)
                                id = null
                                // On Wi-Fi, rotate the connection once it is older than wifiRotateMs
                                if (rotateOnWifi && route == AgentLink.Route.WIFI &&
                                    System.currentTimeMillis() - since > wifiRotateMs) {
                                    break
                                }
                            }
                            line.startsWith("event:") -> event = line.substring(6).trim()
                            // Data lines of one frame are joined by a newline.
                            line.startsWith("data:") -> data.apply { if (isNotEmpty()) append('\n') }
                                .append(line.substring(5).trimStart())
                            // The id is kept until the frame's blank line and recorded with it.
                            line.startsWith("id:") -> parseEventId(line)?.let { id = it }
                        }
                    }
                }
                // Cleared only if still ours, so stop() never closes a body that has already
                // finished.
                synchronized(gate) { if (current === socket) current = null }
            } catch (e: Exception) {
                // Only errors before the body was published count as a transport failure. Later
                // errors end like a normal close.
                transportFailure = !connected
            } finally {
                synchronized(gate) { if (current === socket) current = null }
            }
            if (connected) dispatch(gen, "close", "{}")
            if (connected) {
                attempt = 0
            } else if (transportFailure) {
                synchronized(gate) { if (live()) onFailure?.invoke(httpCode) }
            }
            // 300 ms after a connection. A 403 waits refusedRetryMs. Otherwise the wait doubles
            // per attempt up to retryMaxMs, e.g. min 2000, max 30000 gives 2000, 4000, 8000,
            // 16000, 30000. The shift is capped at 16, which keeps it far from Long overflow.
            val delayMs = when {
                connected -> 300L
                httpCode == 403 -> refusedRetryMs
                else -> minOf(retryMaxMs, retryMinMs shl minOf(attempt, 16))
            }
            if (!connected) attempt++
            if (!live()) return
            try {
                // An interrupt from stop() ends the sleep early, and live() then fails.
                Thread.sleep(delayMs)
            } catch (e: InterruptedException) { }
        }
    }

    /**
     * Last event id seen per computer; handed to the link when the stream reconnects.
     */
    class EventIds {
        /**
         * get runs outside the gate while set runs under it.
         */
        private val ids = ConcurrentHashMap<String, String>()
        fun get(computer: String): String? = ids[computer]
        fun set(computer: String, id: String) { ids[computer] = id }
        fun clear() = ids.clear()
    }

    companion object {
        fun parseEventId(line: String): String? {
            if (!line.startsWith("id:")) return null
            // Drops one optional space: "id: 42" gives "42". "id:  42" fails the digit check.
            val value = line.substring(3).removePrefix(" ")
            // Decimal, 1..18 digits.
            return value.takeIf { it.length in 1..18 && it.all { c -> c in '0'..'9' } }
        }
        /**
         * Wi-Fi connections are reopened after one minute.
         */
        const val WIFI_ROTATE_MS = 60_000L
    }
}

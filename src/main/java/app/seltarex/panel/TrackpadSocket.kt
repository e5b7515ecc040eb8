package app.seltarex.panel

import android.os.SystemClock
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The Wi-Fi trackpad socket: one long-lived connection to the active computer, TLS pinned to its
 * certificate, that carries each trackpad event as one chunk of a `POST /api/trackpad/socket`.
 *
 * While no connection is open [send] returns false, so the link posts the event over HTTP, and one
 * is opened in the background for the events that follow.
 */
class TrackpadSocket(private val link: AgentLink) {

    /** An open connection, its status line already read. */
    private class Open(val socket: Socket) {
        val out = socket.getOutputStream()
    }

    companion object {
        /** How long to wait after a failed or refused opening before trying again. */
        private const val RETRY_MS = 5_000L
    }

    private val lock = Any()
    private var open: Open? = null
    private var opening = false
    private var retryAt = 0L
    /** Bumped by [close], so that an opening still under way for the old computer is dropped. */
    private var generation = 0

    /** Sends one event over the open connection; false when there is none or the write failed. */
    fun send(type: String, dx: Float, dy: Float, delta: Float): Boolean {
        val current = synchronized(lock) { open ?: run { startOpening(); return false } }
        val line = ("{\"type\":\"" + type + "\",\"dx\":" + dx + ",\"dy\":" + dy + ",\"delta\":" + delta + "}\n").toByteArray()
        return try {
            synchronized(current) {
                current.out.write((Integer.toHexString(line.size) + "\r\n").toByteArray() + line + "\r\n".toByteArray())
                current.out.flush()
            }
            true
        } catch (_: IOException) {
            synchronized(lock) { if (open === current) open = null }
            try { current.socket.close() } catch (_: IOException) {}
            false
        }
    }

    /** Ends the connection, if any; the next [send] opens one to the computer active then. */
    fun close() {
        val current = synchronized(lock) {
            generation++; retryAt = 0L
            open.also { open = null }
        } ?: return
        try {
            synchronized(current) { current.out.write("0\r\n\r\n".toByteArray()); current.out.flush() }
        } catch (_: IOException) {}
        try { current.socket.close() } catch (_: IOException) {}
    }

    /** Starts one opening at a time, and none until [retryAt]. Called holding [lock]. */
    private fun startOpening() {
        if (opening || SystemClock.elapsedRealtime() < retryAt) return
        val pc = link.activePc() ?: return
        opening = true
        val started = generation
        Thread {
            val opened = pc.hosts.firstNotNullOfOrNull { host -> try { connect(pc, host) } catch (_: Exception) { null } }
            val kept = synchronized(lock) {
                opening = false
                if (opened == null) retryAt = SystemClock.elapsedRealtime() + RETRY_MS
                (opened != null && started == generation).also { if (it) open = opened }
            }
            if (!kept) try { opened?.socket?.close() } catch (_: IOException) {}
        }.apply { isDaemon = true }.start()
    }

    /** Opens the socket at [host]; null when the computer answers anything but 200. */
    private fun connect(pc: AgentLink.Pc, host: String): Open? {
        val raw = Socket()
        try {
            raw.connect(InetSocketAddress(host, pc.port), 1500)
            val socket = link.pinnedFactory(pc.id).createSocket(raw, host, pc.port, true)
            socket.soTimeout = 3000
            socket.getOutputStream().apply {
                write(("POST /api/trackpad/socket HTTP/1.1\r\nHost: $host:${pc.port}\r\n" +
                    "Authorization: Bearer ${pc.token}\r\nTransfer-Encoding: chunked\r\n\r\n").toByteArray())
                flush()
            }
            if (!statusLine(socket.getInputStream()).startsWith("HTTP/1.1 200")) {
                socket.close()
                return null
            }
            return Open(socket)
        } catch (error: Exception) {
            raw.close()
            throw error
        }
    }

    /** The first line of the answer, without its line end. */
    private fun statusLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}

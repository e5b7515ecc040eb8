package app.seltarex.panel

/**
 * Sends notifications and clipboard text over the [AgentLink] and fetches the config.
 */
class BridgeClient(private val link: AgentLink) {

    /** Sends one notification. Blocking — call off the UI thread. */
    internal fun sendNotification(target: AgentLink.NotificationTarget, body: String): SendResult =
        try {
            val reply = link.requestNotification(target, body.toByteArray())
            // Only the status code matters; the reply body is closed unread.
            try { reply.body.close() } catch (_: Exception) {}
            // Any exception from the request or the mapping becomes UNREACHABLE, so this never
            // throws.
            BridgeClip.resultFor(reply.code)
        } catch (_: Exception) { SendResult.UNREACHABLE }

    /** Fetches the config text; null on a non-200 reply or any failure. Blocking — worker only. */
    internal fun fetchConfig(target: AgentLink.NotificationTarget): String? = try {
        // Same request as a send, but with no body.
        val reply = link.requestNotification(target, null)
        if (reply.code != 200) {
            // Closed so an unread non-200 body does not hold the connection.
            reply.body.close()
            null
        } else {
            // use closes the reader and body even if reading fails midway.
            reply.body.bufferedReader().use { it.readText() }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Sends clipboard text over the link. Best-effort like [sendNotification].
     * Blocking — call off the UI thread.
     */
    fun sendClipboard(text: String): SendResult = try {
        val reply = link.request(
            "POST", "/api/bridge/clipboard",
            BridgeClip.requestBody(text).toByteArray(), "application/json"
        )
        // A failed close is ignored; the status code already holds the result.
        try { reply.body.close() } catch (_: Exception) {}
        BridgeClip.resultFor(reply.code)
    } catch (_: Exception) { SendResult.UNREACHABLE }
}

package app.seltarex.panel

/**
 * Caches whether the bridge has notifications on. After an answer it asks again at most once
 * per [ASK_AGAIN_MS]; after a failed read, once per [RETRY_MS].
 *
 * @param clock Current time in millis; injected so tests can control it.
 */
class BridgeConfigCache(
    private val clock: () -> Long,
) {
    private var known: Boolean? = null
    private var nextAsk = 0L

    /** Whether notifications are enabled, as last known.
     *
     * @param fetch Returns the config body, or null when it cannot be read. Exceptions count as no answer. */
    @Synchronized
    fun notificationsOn(fetch: () -> String?): Boolean {
        val now = clock()
        // Answers and failures both push nextAsk forward. An answer at t=0 asks again at 60,000, a
        // failure at 10,000.
        if (now >= nextAsk) {
            val answer = try { fetch()?.let { BridgeClip.notificationsOn(it) } }
                         catch (e: Exception) { null }
            if (answer != null) { known = answer; nextAsk = now + ASK_AGAIN_MS }
            else nextAsk = now + RETRY_MS
        }
        // A failed read keeps the last answer. Only before any answer is true assumed.
        return known ?: true   // no answer yet: assume on
    }

    /** Record a known answer without fetching. */
    @Synchronized
    fun markOff() { known = false; nextAsk = clock() + ASK_AGAIN_MS }

    @Synchronized
    fun markOn() { known = true; nextAsk = clock() + ASK_AGAIN_MS }

    private companion object {
        /** How long an answer is trusted before asking again. */
        const val ASK_AGAIN_MS = 60_000L

        /** How long to wait after a failed read before trying again. */
        const val RETRY_MS = 10_000L
    }
}

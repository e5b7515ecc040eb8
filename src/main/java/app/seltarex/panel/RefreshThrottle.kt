package app.seltarex.panel

/** Lets an action through at most once per [intervalMs] for each key. */
class RefreshThrottle(private val intervalMs: Long) {
    private val last = HashMap<String, Long>()

    /** True, and the time recorded, when [key] last went through [intervalMs] or more before [now]. */
    @Synchronized
    fun allow(key: String, now: Long): Boolean {
        val before = last[key]
        if (before != null && now - before < intervalMs) return false
        last[key] = now
        return true
    }
}

/*
 * The notifications waiting for the Mac, in the order they were posted. A mark names one drain: it
 * moves on when a newer drain begins or the queue is cleared, so an older drain holding it stops.
 * Each entry keeps the time it was queued and goes stale after [DeliveryQueue.MAX_AGE_MS], so a
 * Mac that was away for long is not handed old news. Every method holds the queue's own monitor,
 * the one [NotificationDelivery] synchronizes on.
 */
package app.seltarex.panel

class DeliveryQueue<T>(
    /** Current time in millis; injected so tests can control it. */
    private val clock: () -> Long = System::currentTimeMillis,
) {
    class Entry<T>(val item: T, val queuedAt: Long)

    private val entries = ArrayList<Entry<T>>()
    private var current = 0

    @Synchronized
    fun add(item: T) {
        entries.add(Entry(item, clock()))
    }

    /** A new mark for a drain beginning now; any older drain is overtaken. */
    @Synchronized
    fun mark(): Int = ++current

    @Synchronized
    fun isCurrent(mark: Int): Boolean = mark == current

    @Synchronized
    fun clearIfCurrent(mark: Int): Boolean {
        if (mark != current) return false
        clear()
        return true
    }

    /** Everything queued, taken out of the queue; null when [mark] is no longer current. */
    @Synchronized
    fun takeIfCurrent(mark: Int): List<Entry<T>>? {
        if (mark != current) return null
        return ArrayList(entries).also { entries.clear() }
    }

    @Synchronized
    fun isFresh(entry: Entry<T>): Boolean = clock() - entry.queuedAt < MAX_AGE_MS

    /**
     * Puts [back] in front of what was queued since, keeping their queue times, and returns true;
     * when [mark] is no longer current they are dropped and false is returned.
     */
    @Synchronized
    fun restore(back: List<Entry<T>>, mark: Int): Boolean {
        if (mark != current) return false
        entries.addAll(0, back)
        return true
    }

    /** Drops everything queued and moves the mark on, so a drain under way stops. */
    @Synchronized
    fun clear() {
        entries.clear()
        current++
    }

    companion object {
        /** How long an entry may wait before it is no longer worth sending. */
        const val MAX_AGE_MS = 10 * 60_000L
    }
}

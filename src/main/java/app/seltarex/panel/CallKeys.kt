package app.seltarex.panel

/**
 * The keys of the calls already seen, kept bounded: once more than [max] are held, the oldest is dropped.
 */
class CallKeys(private val max: Int = 50) {
    private val seen = LinkedHashSet<String>()

    /** True the first time [key] is seen within the last [max] distinct keys; false when already seen. */
    @Synchronized
    fun firstTime(key: String): Boolean {
        // A repeated key is not moved to the end, so age counts from its first sighting.
        if (!seen.add(key)) return false
        // With the default 50, the 51st distinct key evicts the oldest.
        while (seen.size > max) seen.remove(seen.first()) // iteration order is insertion order
        return true
    }
}

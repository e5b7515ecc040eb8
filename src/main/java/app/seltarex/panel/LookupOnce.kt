/*
 * Caches a lookup's answer for the most recently asked number only, under the instance lock.
 */
package app.seltarex.panel

/**
 * One directory lookup per number: repeated requests for the same number reuse the last answer,
 * so every caller sees the same name.
 */
class LookupOnce(private val lookup: (String) -> String?) {
    private var number: String? = null
    private var name: String? = null

    /** The cached name for [n], looking up only when the number actually changed. */
    @Synchronized
    fun get(n: String): String? {
        // Only one number is remembered, so alternating between two numbers looks up every time; a
        // null answer is cached like any other, and lookup runs under the lock, so concurrent
        // callers wait for it.
        if (n != number) {
            name = lookup(n)
            number = n
        }
        return name
    }

    /** Forget everything — the next call is answered from a fresh read. */
    @Synchronized
    fun forget() {
        number = null
        name = null
    }
}

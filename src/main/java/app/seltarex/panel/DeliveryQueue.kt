package app.seltarex.panel

// SKELETON: filled by its owner.
class DeliveryQueue<T> {
    class Entry<T>(val item: T)
    fun mark(): Int = TODO()
    fun isCurrent(mark: Int): Boolean = TODO()
    fun clearIfCurrent(mark: Int): Boolean = TODO()
    fun takeIfCurrent(mark: Int): List<Entry<T>>? = TODO()
    fun isFresh(entry: Entry<T>): Boolean = TODO()
    fun restore(entries: List<Entry<T>>, mark: Int): Boolean = TODO()
    fun clear(): Unit = TODO()
}

package app.seltarex.panel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryQueueTest {
    @Test fun marksFreshnessAndRestore() {
        var now = 0L
        val q = DeliveryQueue<String> { now }
        q.add("a"); q.add("b")
        val first = q.mark()
        val taken = q.takeIfCurrent(first)!!
        assertEquals(listOf("a", "b"), taken.map { it.item })
        now = 1000; q.add("c")
        // Unsent entries go back in front of newer ones, keeping their age.
        assertTrue(q.restore(taken.drop(1), first))
        // A newer drain overtakes the older: its mark no longer takes, restores or clears.
        val second = q.mark()
        assertFalse(q.isCurrent(first))
        assertNull(q.takeIfCurrent(first))
        assertFalse(q.restore(taken, first) || q.clearIfCurrent(first))
        now = DeliveryQueue.MAX_AGE_MS
        val again = q.takeIfCurrent(second)!!
        assertEquals(listOf("b", "c"), again.map { it.item })
        assertEquals(listOf(false, true), again.map(q::isFresh))
        // A clear moves the mark on too.
        q.add("d"); q.clear()
        assertFalse(q.isCurrent(second))
        val third = q.mark()
        assertTrue(q.takeIfCurrent(third)!!.isEmpty())
        q.add("e")
        assertTrue(q.clearIfCurrent(third))
        assertTrue(q.takeIfCurrent(q.mark())!!.isEmpty())
    }
}

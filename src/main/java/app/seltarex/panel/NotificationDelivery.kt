/*
 * Sends queued notification bodies one by one, tied to a queue mark taken when the drain begins.
 * Every step rechecks that the mark is still current, so a drain overtaken by a clear or newer
 * work stops without acting. The phone switch and the per-app check are reread for each item. The
 * network send runs outside the queue monitor, while the reaction to its result runs inside it, so
 * the mark check and the clear, restore or outcome happen together.
 */
package app.seltarex.panel

/**
 * Drains a [DeliveryQueue] of pending notifications to the Mac. Only the items taken at a given mark
 * are handled; once the queue has moved past that mark the drain stops.
 */
class NotificationDelivery(
    private val queue: DeliveryQueue<Pending>,
    /** The phone's opt-in. Off clears the queue. */
    private val phoneSwitchOn: () -> Boolean,
    /** Does the user still want notifications from this app? Read per item, so an app switched off
     *  mid-drain stops being sent. */
    private val appAllowed: (pkg: String) -> Boolean,
    /** The Mac's opt-in, read at the moment of the attempt. `false` clears the queue. */
    private val macSwitchOn: () -> Boolean,
    private val send: (body: String) -> SendResult,
    private val onOutcome: (NotificationOutcome) -> Unit,
    /** Invoked only on a [SendResult.OFF]. */
    private val markMacOff: () -> Unit,
    /** Invoked on every successful send. */
    private val markMacOn: () -> Unit,
) {
    /**
     * A queued notification: its posting package, checked against appAllowed, and the body handed
     * to send.
     */
    class Pending(val pkg: String, val body: String)

    /**
     * Send the items queued at [mark], one at a time. The queue is cleared when a switch is off or the
     * Mac reports OFF; when the Mac can't be reached the unsent rest is restored and that result is
     * returned. Otherwise returns false.
     */
    fun drain(mark: Int = queue.mark()): Boolean {
        if (!queue.isCurrent(mark)) return false
        if (!phoneSwitchOn()) {
            queue.clearIfCurrent(mark)
            return false
        }
        // MAC_OFF is reported only when this drain's clear actually happened, so a superseded
        // drain stays silent.
        if (!macSwitchOn()) {
            synchronized(queue) {
                if (queue.clearIfCurrent(mark)) onOutcome(NotificationOutcome.MAC_OFF)
            }
            return false
        }
        // Atomic snapshot+clear, then send item-by-item without holding the queue monitor.
        val head = queue.takeIfCurrent(mark) ?: return false
        // The phone switch is reread per item, so turning it off mid-drain clears the queue before
        // the next send.
        for (i in head.indices) {
            if (!phoneSwitchOn()) {
                queue.clearIfCurrent(mark)
                return false
            }
            if (!queue.isCurrent(mark)) return false

            // Stale items and apps no longer allowed are skipped.
            val entry = head[i]
            // Skipped items produce no outcome and are not restored.
            if (!queue.isFresh(entry) || !appAllowed(entry.item.pkg)) continue
            val result = send(entry.item.body)
            synchronized(queue) {
                if (!queue.isCurrent(mark)) return false
                when (result) {
                    SendResult.OK -> {
                        markMacOn()
                        onOutcome(NotificationOutcome.OK)
                    }
                    SendResult.OFF -> {
                        queue.clear()
                        markMacOff()
                        onOutcome(NotificationOutcome.MAC_OFF)
                        return false
                    }
                    SendResult.TOO_LARGE -> {
                        // Dropped without touching the Mac's state.
                    }
                    // head.drop(i) keeps the failing item, so it is retried: with five items
                    // failing at i = 2, items 2, 3 and 4 go back to restore, whose result drain
                    // returns.
                    SendResult.UNREACHABLE, SendResult.UNKNOWN, SendResult.PAIR_AGAIN -> {
                        onOutcome(NotificationOutcome.UNREACHABLE)
                        return queue.restore(head.drop(i), mark)
                    }
                }
            }
        }
        // Reached when every item was sent, skipped or dropped as too large.
        return false
    }
}

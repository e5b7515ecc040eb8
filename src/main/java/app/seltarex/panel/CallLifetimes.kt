package app.seltarex.panel

/**
 * Tracks the calls currently live, by key: when each was first seen and the title it was shown with.
 */
class CallLifetimes {
    /** When the call was first seen, and its title (null when unknown). */
    private class Call(val start: Long, var title: String?)

    private val live = HashMap<String, Call>()

    /**
     * Starts tracking the call at [now] and returns that start time; null when [key] is already tracked.
     */
    @Synchronized
    fun begin(key: String, now: Long, title: String = ""): Long? {
        // A repeat begin keeps the original start time.
        if (key in live) return null
        // The default title is "" and not null, so a call begun here can later report a rename.
        live[key] = Call(now, title)
        return now
    }

    /** Makes sure a running call is tracked, without a title. */
    @Synchronized
    fun running(key: String, now: Long) {
        // Uses a null title, so this call never reports a rename through renamed().
        if (key !in live) live[key] = Call(now, null)
    }

    /**
     * Records a new title for a tracked call that already had one and returns the call's original start;
     * null when the call is untracked, had no title, or the title is unchanged.
     */
    @Synchronized
    fun renamed(key: String, title: String): Long? {
        val c = live[key] ?: return null  // untracked: nothing changes
        // A null title means the first title seen is neither stored nor reported.
        if (c.title == null || c.title == title) return null
        c.title = title
        return c.start                    // the title changed — the start time does not
    }

    /** Tracks calls that were already present, starting at [now], without a title. */
    @Synchronized
    fun seed(keys: List<String>, now: Long) {
        // Keys already tracked keep their earlier start.
        for (key in keys) if (key !in live) live[key] = Call(now, null)
    }

    /** The call ended: forget it, so a later sighting starts fresh. */
    @Synchronized
    fun ended(key: String) {
        live.remove(key)
    }

    @Synchronized
    fun clear() = live.clear()
}

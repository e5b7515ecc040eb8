package app.seltarex.panel

// Sorts the preferred host first when no target PC is given.
internal class WifiHostComparator(private val target: AgentLink.Pc?, private val link: AgentLink) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        // Only without a target, the preferred host is ranked as -1, ahead of every value above
        // -1.
        val a = if (target == null && o1 == link.preferredHost) -1 else o1
        val b = if (target == null && o2 == link.preferredHost) -1 else o2
        return compareValues(a, b)
    }
}

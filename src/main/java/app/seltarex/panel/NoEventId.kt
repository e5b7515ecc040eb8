package app.seltarex.panel

// Event id lookup that never has an id.
internal object NoEventId : (String) -> String? {
    /**
     * Returns null for every computer.
     */
    override fun invoke(computer: String): String? = null
}

package app.seltarex.panel

// Event id lookup that never has an id.
internal object StreamLambda : (String) -> String? {
    /**
     * Returns null for every line.
     */
    override fun invoke(line: String): String? = null
}

package app.seltarex.panel

// SKELETON: filled by its owner.
class TrackpadSocket(private val link: AgentLink) {
    fun send(type: String, dx: Float, dy: Float, delta: Float): Boolean = false
    fun close() {}
}

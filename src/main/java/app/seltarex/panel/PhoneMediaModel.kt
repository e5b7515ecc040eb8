package app.seltarex.panel

// SKELETON: filled by its owner.
class PhoneTrack(
    val pkg: String, val app: String, val title: String, val artist: String, val album: String,
    val playing: Boolean, val posMs: Long, val durMs: Long, val seekable: Boolean, val rate: Float, val art: Int,
)

class SessionFacts(val pkg: String, val playing: Boolean, val paused: Boolean, val hasTitle: Boolean)

object PhoneMediaModel {
    fun cut(text: String?): String = TODO()
    fun isPlaying(state: Int): Boolean = TODO()
    fun isPaused(state: Int): Boolean = TODO()
    fun pick(ownPackage: String, sessions: List<SessionFacts>): Int = TODO()
    fun worthSending(prev: PhoneTrack?, prevAt: Long, next: PhoneTrack?, now: Long): Boolean = TODO()
    fun advance(track: PhoneTrack?, at: Long, now: Long): PhoneTrack? = TODO()
    fun json(track: PhoneTrack?): String = TODO()
    fun duration(ms: Long): Long = TODO()
    fun position(posMs: Long, updatedAt: Long, now: Long, speed: Float, playing: Boolean, durMs: Long): Long = TODO()
    fun rate(speed: Float): Float = TODO()
    fun audioJson(volume: Int, max: Int, muted: Boolean): String = TODO()
    fun volumeStep(percent: Int, max: Int): Int = TODO()
    fun validAction(action: String): Boolean = TODO()
    fun seekTarget(ms: Long, durMs: Long): Long = TODO()
}
